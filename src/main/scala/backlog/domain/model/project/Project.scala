package backlog.domain.model.project

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.space.{ Space, SpaceId, User, UserId }
import backlog.support.{ FlagQuery, IOContext, Table }

import scala.concurrent.Future

case class ProjectId(value: Int) {
  override def toString: String = value.toString
}

case class Project(
    id: ProjectId,
    spaceId: SpaceId,
    projectKey: String,
    name: String,
    archived: Boolean = false,
    textFormattingRule: Option[TextFormattingRule] = None,
    updated: ZonedDateTime = ZonedDateTime.now()
) {
  /** The project's own rule, else the space's, else the configured default. */
  def resolveTextFormattingRule(space: Space, configuration: BacklogConfiguration): TextFormattingRule =
    textFormattingRule.getOrElse(space.resolveTextFormattingRule(configuration))
}

@Singleton
class ProjectRepository {
  private[model] val projects = new Table[ProjectId, Project](_.id)

  /** An all-digit string is a project id, any other a project key; both only within the space. */
  def projectOfIdOrKey(spaceId: SpaceId, projectIdOrKey: String)(implicit io: IOContext): Future[Project] =
    projects.one(s"No such project: $projectIdOrKey") { p =>
      p.spaceId == spaceId && (if (projectIdOrKey.forall(_.isDigit)) p.id.toString == projectIdOrKey else p.projectKey == projectIdOrKey)
    }

  def projectOfId(spaceId: SpaceId, projectId: ProjectId)(implicit io: IOContext): Future[Project] =
    projects.one(s"No such project: $projectId")(p => p.id == projectId && p.spaceId == spaceId)

  def allProjectsOfSpaceId(spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[List[Project]] =
    Future.successful(projects.filter(p => p.spaceId == spaceId && flag.accepts(p.archived)))
}

/** One user's membership of a project; an administrator is a project leader. */
case class ProjectUser(projectId: ProjectId, userId: UserId, administrator: Boolean = false)

@Singleton
class ProjectUserRepository {
  private[model] val members = new Table[(ProjectId, UserId), ProjectUser](m => (m.projectId, m.userId))

  def isMemberOfSameProject(userId: UserId, otherUserId: UserId)(implicit io: IOContext): Future[Boolean] = {
    val projectIds = members.filter(_.userId == otherUserId).map(_.projectId).toSet
    Future.successful(members.find(m => m.userId == userId && projectIds(m.projectId)).isDefined)
  }

  def isMemberOfProject(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.projectId == projectId && m.userId == userId).isDefined)

  def isProjectLeader(projectId: ProjectId, user: User)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.projectId == projectId && m.userId == user.id && m.administrator).isDefined)

  def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.userId == user.id && m.administrator).isDefined)
}

sealed abstract class ProjectThemeType(val name: String)

object ProjectThemeType {
  case object Default extends ProjectThemeType("default")
}

case class ProjectTheme(projectId: ProjectId, themeType: ProjectThemeType)
