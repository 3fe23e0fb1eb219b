package backlog.domain.model.git

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class GitRepositoryId(value: Int) {
  override def toString: String = value.toString
}

case class GitRepository(id: GitRepositoryId, projectId: ProjectId, name: String)

@Singleton
class GitRepositoryRepository {
  private[model] val repositories = new Table[GitRepositoryId, GitRepository](_.id)

  def repositoryOfId(projectId: ProjectId, repositoryId: GitRepositoryId)(implicit io: IOContext): Future[GitRepository] =
    repositories.one(s"No such repository: $repositoryId")(r => r.id == repositoryId && r.projectId == projectId)

  /** An all-digit string is a repository id, any other a repository name; both only within the project. */
  def repositoryOfIdOrName(projectId: ProjectId, repoIdOrName: String)(implicit io: IOContext): Future[GitRepository] =
    repositories.one(s"No such repository: $repoIdOrName") { r =>
      r.projectId == projectId && (if (repoIdOrName.forall(_.isDigit)) r.id.toString == repoIdOrName else r.name == repoIdOrName)
    }
}

/** isInternal: the repositories are hosted by this service. */
case class GitSetting(projectId: ProjectId, using: Boolean, isInternal: Boolean)

@Singleton
class GitSettingRepository {
  private val settings = new Table[ProjectId, GitSetting](_.projectId)

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[GitSetting]] =
    Future.successful(settings.find(_.projectId == projectId))

  /** The stored settings of the projects; a project without one is left out. */
  def allGitSettingOfProject(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[GitSetting]] =
    Future.successful(settings.filter(s => projectIds.contains(s.projectId)))
}

case class Revision(repositoryId: GitRepositoryId, sha: String, created: ZonedDateTime, updated: ZonedDateTime)

/** Revisions come with the Git hosting, which this service does not serve. */
@Singleton
class RevisionRepository
