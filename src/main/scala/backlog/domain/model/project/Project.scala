/*
 * Holds the project model and its repositories. The Project factory methods build categories,
 * issue types, custom fields, versions and webhooks bound to the project's id. ProjectRepository
 * keeps projects ordered by displayOrder and then id. It works out a user's projects from
 * ProjectUserRepository members, their recent views from UserRecentProjectRepository, and group
 * access from ProjectGroupRepository. Icons are read from bundled classpath resources, and themes,
 * recent views and project groups each have a small table of their own.
 */
package backlog.domain.model.project

import java.io.{ ByteArrayInputStream, InputStream }
import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.customfield.definition._
import backlog.domain.model.group.GroupId
import backlog.domain.model.space.{ Space, SpaceId, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ FlagQuery, IOContext, OffsetPagination, Table }

import scala.concurrent.Future

case class ProjectId(value: Int) {
  override def toString: String = value.toString
}

case class ProjectSetting(projectLeaderCanEditProjectLeader: Boolean)

case class Project(
    id: ProjectId,
    spaceId: SpaceId,
    projectKey: String,
    name: String,
    icon: Option[String] = None,
    useGantt: Boolean = false,
    useBurndown: Boolean = false,
    useResolvedForChart: Boolean = false,
    useParentChildIssue: Boolean = false,
    useWikiTreeView: Boolean = true,
    archived: Boolean = false,
    projectSetting: Option[ProjectSetting] = None,
    textFormattingRule: Option[TextFormattingRule] = None,
    displayOrder: Int = 0,
    updated: ZonedDateTime = Now.zonedDateTime
) {
  /**
   * False when no ProjectSetting is stored.
   */
  def projectLeaderCanEditProjectLeader: Boolean = projectSetting.exists(_.projectLeaderCanEditProjectLeader)

  /** The project's own rule, else the space's, else the configured default. */
  def resolveTextFormattingRule(space: Space, configuration: BacklogConfiguration): TextFormattingRule =
    // Falls back to the space's rule when the project has none.
    textFormattingRule.getOrElse(space.resolveTextFormattingRule(configuration))

  /**
   * Built with id 0 and display order 0, with this project's id and `by` as both creating and
   * updating user.
   */
  def addCategory(name: String, by: UserId): Category = Category(CategoryId(0), id, name, 0, Some(by), Some(by))

  def addIssueType(name: String, color: String, by: UserId): IssueType = {
    // Created and updated share one instant.
    val now = Now.zonedDateTime
    IssueType(IssueTypeId(0), id, name, color, now, now, Some(by), Some(by))
  }

  def addInputTextField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean)(
      createdUserId: UserId): CustomField =
    // Text fields differ only in their CustomFieldType; the same holds for the text area field
    // below.
    TextCustomField(CustomFieldId(0), id, CustomFieldType.InputTextFieldType, name, applicableIssueTypes, description, required, Some(createdUserId))

  def addTextAreaField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean)(
      createdUserId: UserId): CustomField =
    TextCustomField(CustomFieldId(0), id, CustomFieldType.TextAreaFieldType, name, applicableIssueTypes, description, required, Some(createdUserId))

  def addNumericField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean, min: Option[Double],
                      max: Option[Double], initialValue: Option[Double], unit: Option[String])(createdUserId: UserId): CustomField =
    // The numeric limits, initial value and unit are bundled into one NumericProperty.
    NumericField(CustomFieldId(0), id, name, applicableIssueTypes, description, required, NumericProperty(min, max, initialValue, unit),
      Some(createdUserId))

  def addDateField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean, min: Option[LocalDate],
                   max: Option[LocalDate], initialValueType: Option[Int], initialDate: Option[LocalDate], initialShift: Option[Int])(
      createdUserId: UserId): CustomField =
    DateField(CustomFieldId(0), id, name, applicableIssueTypes, description, required, min, max, initialValueType, initialDate, initialShift,
      Some(createdUserId))

  def addSingleListField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                         items: List[String], allowAddItem: Boolean)(createdUserId: UserId): CustomField =
    // Single and multi lists pass allowInput = false; the checkbox and radio fields below pass the
    // caller's value.
    ListCustomField.create(id, CustomFieldType.SingleListFieldType, name, applicableIssueTypes, description, required, items, allowAddItem,
      allowInput = false, createdUserId)

  def addMultiListField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                        items: List[String], allowAddItem: Boolean)(createdUserId: UserId): CustomField =
    ListCustomField.create(id, CustomFieldType.MultiListFieldType, name, applicableIssueTypes, description, required, items, allowAddItem,
      allowInput = false, createdUserId)

  def addCheckBoxField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                       items: List[String], allowAddItem: Boolean, allowInput: Boolean)(createdUserId: UserId): CustomField =
    ListCustomField.create(id, CustomFieldType.CheckBoxFieldType, name, applicableIssueTypes, description, required, items, allowAddItem,
      allowInput, createdUserId)

  def addRadioField(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                    items: List[String], allowAddItem: Boolean, allowInput: Boolean)(createdUserId: UserId): CustomField =
    ListCustomField.create(id, CustomFieldType.RadioFieldType, name, applicableIssueTypes, description, required, items, allowAddItem,
      allowInput, createdUserId)

  def addVersion(name: String, description: Option[String], startDate: Option[LocalDate], releaseDueDate: Option[LocalDate],
                 by: UserId): Version =
    // Version.create sets the version's own defaults; `by` is recorded as its user.
    Version.create(id, name, description, startDate, releaseDueDate, Some(by))

  def addWebhook(name: String, description: String, hookUrl: String, allEvent: Boolean, events: List[backlog.domain.model.activity.ActivityType],
                 by: UserId): backlog.domain.model.webhook.Webhook = {
    // Created and updated share one instant, and `by` fills both user fields.
    val now = Now.zonedDateTime
    backlog.domain.model.webhook.Webhook(backlog.domain.model.webhook.WebhookId(0), id, name, description, hookUrl, allEvent, events, Some(by),
      Some(by), now, now)
  }
}

@Singleton
class ProjectRepository @Inject() (projectUserRepository: ProjectUserRepository, userRecentProjectRepository: UserRecentProjectRepository,
                                   projectGroupRepository: ProjectGroupRepository) {
  private[model] val projects = new Table[ProjectId, Project](_.id)

  /**
   * Sorts by displayOrder and breaks ties by id, so equal orders still give a stable list.
   */
  private def inOrder(ps: List[Project]) = ps.sortBy(p => (p.displayOrder, p.id.value))

  /**
   * The project ids where the user is a direct member, taken as a set for membership tests.
   */
  private def memberOf(userId: UserId) = projectUserRepository.members.filter(_.user.id == userId).map(_.projectId).toSet

  /** An all-digit string is a project id, any other a project key; both only within the space. */
  def projectOfIdOrKey(spaceId: SpaceId, projectIdOrKey: String)(implicit io: IOContext): Future[Project] =
    projects.one(s"No such project: $projectIdOrKey") { p =>
      // "12" is compared with the id and "ABC" with the key, so a project key made only of digits
      // can never be found by key.
      p.spaceId == spaceId && (if (projectIdOrKey.forall(_.isDigit)) p.id.toString == projectIdOrKey else p.projectKey == projectIdOrKey)
    }

  def projectOfId(spaceId: SpaceId, projectId: ProjectId)(implicit io: IOContext): Future[Project] =
    // Fails when the project exists but belongs to another space.
    projects.one(s"No such project: $projectId")(p => p.id == projectId && p.spaceId == spaceId)

  def projectOfId(projectId: ProjectId)(implicit io: IOContext): Future[Project] =
    projects.one(s"No such project: $projectId")(_.id == projectId)

  def allProjectsOfSpaceId(spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[List[Project]] =
    // FlagQuery decides whether archived, unarchived or both are returned.
    Future.successful(inOrder(projects.filter(p => p.spaceId == spaceId && flag.accepts(p.archived))))

  /** The projects the user belongs to directly. */
  def allRelatedProjects(userId: UserId, flag: FlagQuery)(implicit io: IOContext): Future[List[Project]] = {
    val ids = memberOf(userId)
    Future.successful(inOrder(projects.filter(p => ids(p.id) && flag.accepts(p.archived))))
  }

  /** The user's projects, the most recently viewed first. */
  def allRelatedProjectsOrderRecent(userId: UserId)(implicit io: IOContext): Future[List[Project]] = {
    // Highest entry id first, so indexOf finds a project's newest view.
    val recent = userRecentProjectRepository.recents.filter(_.userId == userId).sortBy(-_.id).map(_.projectId)
    val ids    = memberOf(userId)
    // Projects never viewed get Int.MaxValue; sortBy is stable, so they trail in displayOrder
    // order.
    Future.successful(inOrder(projects.filter(p => ids(p.id))).sortBy(p => recent.indexOf(p.id) match {
      case -1 => Int.MaxValue
      case i  => i
    }))
  }

  def allRelatedProjectsOfIds(userId: UserId, projectIds: List[ProjectId])(implicit io: IOContext): Future[List[Project]] = {
    val ids = memberOf(userId)
    // Projects in projectIds that the user is not a member of are dropped.
    Future.successful(inOrder(projects.filter(p => ids(p.id) && projectIds.contains(p.id))))
  }

  /**
   * Any id the caller set is replaced by the table's nextId.
   */
  def add(project: Project)(implicit io: IOContext): Future[Project] = projects.put(project.copy(id = ProjectId(projects.nextId())))

  /**
   * Stamps updated with the current time on every update.
   */
  def update(project: Project)(implicit io: IOContext): Future[Project] = projects.put(project.copy(updated = Now.zonedDateTime))

  def remove(projectId: ProjectId)(implicit io: IOContext): Future[Unit] = projects.remove(_.id == projectId)

  /** A project's position in the list becomes its display order, within the space. */
  def updateProjectDisplayOrder(spaceId: SpaceId, projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] = {
    // The index becomes the order: with [5, 9, 7], where 9 belongs to another space, 5 gets 0 and
    // 7 gets 2, and 9 is skipped.
    projectIds.zipWithIndex.foreach {
      case (id, order) => projects.find(p => p.id == id && p.spaceId == spaceId).foreach(p => projects.put(p.copy(displayOrder = order)))
    }
    Future.successful(())
  }

  /** The projects reached through the groups. */
  def allRelatedProjects(groupIds: List[GroupId], flag: FlagQuery)(implicit io: IOContext): Future[List[Project]] = {
    // Project ids of any group in groupIds; a project reached through two groups appears once.
    val ids = projectGroupRepository.groups.filter(g => groupIds.contains(g.groupId)).map(_.projectId).toSet
    Future.successful(inOrder(projects.filter(p => ids(p.id) && flag.accepts(p.archived))))
  }
}

/**
 * The project icon. No icon upload exists, so a project has one only where its icon names a
 * resource of the service.
 */
@Singleton
class ProjectIconRepository {
  def iconOfProject(project: Project)(implicit io: IOContext): Future[(String, InputStream, Long)] =
    // getResourceAsStream returns null for a missing resource, so Option turns that case into
    // None.
    project.icon.flatMap(path => Option(getClass.getResourceAsStream("/" + path)).map(path -> _)) match {
      case Some((path, in)) =>
        // The bytes are read fully and the resource is closed, so the returned stream stands alone
        // and its length is known.
        val bytes = try in.readAllBytes() finally in.close()
        // The name is the last path segment: "icons/a.png" gives "a.png".
        Future.successful((path.split('/').last, new ByteArrayInputStream(bytes), bytes.length.toLong))
      case None => Future.failed(new NoSuchElementException(s"No icon of project ${project.id}"))
    }
}

sealed abstract class ProjectThemeType(val name: String)

object ProjectThemeType {
  case object Default extends ProjectThemeType("default")
}

case class ProjectTheme(projectId: ProjectId, themeType: ProjectThemeType)

object ProjectTheme {
  def defaultTheme(projectId: ProjectId): ProjectTheme = ProjectTheme(projectId, ProjectThemeType.Default)
}

@Singleton
class ProjectThemeRepository {
  /**
   * At most one theme per project.
   */
  private val themes = new Table[ProjectId, ProjectTheme](_.projectId)

  def optProjectThemeOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[ProjectTheme]] =
    // None when the project has no stored theme.
    Future.successful(themes.find(_.projectId == projectId))
}

case class UserRecentProject(id: Int, userId: UserId, projectId: ProjectId, createdUserId: Option[UserId], created: ZonedDateTime)

object UserRecentProject {
  def create(userId: UserId, projectId: ProjectId, createdUserId: Option[UserId]): UserRecentProject =
    // Id 0 here; add replaces it.
    UserRecentProject(0, userId, projectId, createdUserId, Now.zonedDateTime)
}

@Singleton
class UserRecentProjectRepository {
  private[model] val recents = new Table[Int, UserRecentProject](_.id)

  /** The user's entries, newest first. */
  def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentProject]] =
    Future.successful(pagination.page(recents.filter(_.userId == userId).sortBy(_.id)))

  def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit] =
    recents.remove(r => r.userId == userId && r.projectId == projectId)

  /**
   * The id is replaced by the table's nextId, so each view adds a new row.
   */
  def add(recent: UserRecentProject)(implicit io: IOContext): Future[UserRecentProject] = recents.put(recent.copy(id = recents.nextId()))
}

/** A group that takes part in a project. */
case class ProjectGroup(projectId: ProjectId, groupId: GroupId)

@Singleton
class ProjectGroupRepository {
  /**
   * Keyed by project and group together, so a group appears once per project.
   */
  private[model] val groups = new Table[(ProjectId, GroupId), ProjectGroup](g => (g.projectId, g.groupId))

  def projectGroupsByProjectIds(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[ProjectGroup]] =
    Future.successful(groups.filter(g => projectIds.contains(g.projectId)))
}
