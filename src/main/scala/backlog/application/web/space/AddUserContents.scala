/*
 * Builds the page model for a space's add-user screen, including the form and the data needed to
 * fill its selections. AddUserContentsFactory loads the header, the space's groups, its projects,
 * those projects' project groups and the add-user permission, then wraps them with a form in
 * AddUserContents. create starts from a blank form with the default icon. success and failed
 * re-render with the submitted form, carrying either a flash message or an ErrorDto. AddUserForm
 * converts to and from AddUserCommand.
 */
package backlog
package application.web.space

import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}
import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.group.{Group, GroupId, GroupRepository}
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.support.IOContext
import backlog.support.FlagQuery

/**
 * errorDto and flashMessageDto default to empty instances, so builders that show no error or no
 * flash message can leave them out.
 */
case class AddUserContents(headerDto: HeaderDto,
                           errorDto: ErrorDto = ErrorDto(),
                           flashMessageDto: FlashMessageDto = FlashMessageDto(),
                           canAddUser: Boolean,
                           myProjectId: Option[Int],
    defaultIconItems: List[SelectItem],
                           allGroups: List[Group],
                           allProjects: List[Project],
                           allProjectGroups: List[ProjectGroup],
                           form: AddUserForm) extends PageContents with Header with Errors with FlashMessages {

  /**
   * Fixed for every instance of this page, whatever the other fields hold.
   */
  override val pageCssName: Option[String] = Some("Settings")
}

/**
 * Keeps no per-request state; each call reads fresh data through the implicit UserContext and
 * IOContext it is given.
 */
@Singleton
class AddUserContentsFactory @Inject() (
  headerDtoFactory: HeaderDtoFactory,
  groupRepository: GroupRepository,
  projectRepository: ProjectRepository,
  projectGroupRepository: ProjectGroupRepository,
  userIconService: UserIconService,
  userService: UserService
) {

  /**
   * Renders the first, unsubmitted view; the flash message becomes a FlashMessageDto and errorDto
   * keeps its empty default.
   */
  def create(myProjectId: Option[Int], flashMessage: Option[String])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[AddUserContents] = {
    // The Futures are chained, so each query starts only after the previous one completes, and the
    // first failure fails the whole result.
    for {
      headerDto <- headerDtoFactory.create()
      allGroups <- groupRepository.allGroups(ctx.space.id)
      allProjects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both)
      // Depends on allProjects, so it must stay after the project query; it receives the ids of
      // every project returned there.
      allProjectGroups <- projectGroupRepository.projectGroupsByProjectIds(allProjects map (_.id))
      canAddUser <- userService.canAddUser(ctx)
      // A plain binding evaluated inside the chain rather than a Future; here its path seeds the
      // new form's icon.
      defaultIconPath = userIconService.getDefaultIconPath()
    } yield {
      AddUserContents(
        headerDto,
        flashMessageDto = FlashMessageDto(flashMessage),
        canAddUser = canAddUser,
        myProjectId = myProjectId,
        defaultIconItems = ctx.configuration.defaultIconNames.map("icons/" + _).map(x => SelectItem(x, x)),
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        form = AddUserForm.fill(defaultIconPath)
      )
    }
  }

  /**
   * Re-renders with the caller's form instead of a blank one and shows the flash message; it does
   * the same loads as create.
   */
  def success(form: AddUserForm, myProjectId: Option[Int], dialogMode: Option[Boolean], flashMessage: Option[String])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext) = {
    for {
      headerDto <- headerDtoFactory.create()
      allGroups <- groupRepository.allGroups(ctx.space.id)
      allProjects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both)
      allProjectGroups <- projectGroupRepository.projectGroupsByProjectIds(allProjects.map(_.id))
      canAddUser <- userService.canAddUser(ctx)
      defaultIconPath = userIconService.getDefaultIconPath()
    } yield {
      AddUserContents(
        headerDto,
        flashMessageDto = FlashMessageDto(flashMessage),
        canAddUser = canAddUser,
        myProjectId = myProjectId,
        defaultIconItems = ctx.configuration.defaultIconNames.map("icons/" + _).map(x => SelectItem(x, x)),
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        form = form
      )
    }
  }

  /**
   * Same loads as create, but the given ErrorDto replaces the empty default and the flash message
   * keeps its empty default.
   */
  def failed(form: AddUserForm, myProjectId: Option[Int], dialogMode: Option[Boolean], errorDto: ErrorDto)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext) = {
    for {
      headerDto <- headerDtoFactory.create()
      allGroups <- groupRepository.allGroups(ctx.space.id)
      allProjects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both)
      allProjectGroups <- projectGroupRepository.projectGroupsByProjectIds(allProjects.map(_.id))
      canAddUser <- userService.canAddUser(ctx)
      defaultIconPath = userIconService.getDefaultIconPath()
    } yield {
      AddUserContents(
        headerDto,
        errorDto = errorDto,
        canAddUser = canAddUser,
        myProjectId = myProjectId,
        defaultIconItems = ctx.configuration.defaultIconNames.map("icons/" + _).map(x => SelectItem(x, x)),
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        form = form
      )
    }
  }
}

/**
 * Holds raw submitted values as strings, ints and booleans; toCommand wraps them in domain types.
 */
case class AddUserForm(userId: String,
                       name: String,
                       mailAddress: String,
                       icon: String,
                       role: Option[Int],
                       mail: Boolean,
                       myReport: Boolean,
                       excludeMailTypeInSubject: Boolean,
                       announcement: Boolean,
                       disabledCollapseComment: Boolean,
                       useShortcutKey: Boolean,
                       forceUtf8: Boolean,
                       language: Option[String],
                       timezone: Option[String],
                       joinedGroupIds: List[Int],
                       joinedProjectIds: List[Int])

object AddUserForm {
  /**
   * Gives empty text fields, the given icon and no role, language or timezone. mail, myReport,
   * excludeMailTypeInSubject and announcement start true, the other three flags start false, and
   * the user joins no groups or projects.
   */
  def fill(icon: String) = AddUserForm(
    userId = "",
    name = "",
    mailAddress = "",
    icon = icon,
    role = None,
    mail = true,
    myReport = true,
    excludeMailTypeInSubject = true,
    announcement = true,
    disabledCollapseComment = false,
    useShortcutKey = false,
    forceUtf8 = false,
    language = None,
    timezone = None,
    joinedGroupIds = Nil,
    joinedProjectIds = Nil
  )

  /**
   * Optional language and timezone are wrapped only when present, and each group and project id is
   * wrapped in its id type, keeping list order.
   */
  def toCommand(form: AddUserForm): AddUserCommand = AddUserCommand(
    userId = form.userId,
    name = form.name,
    mailAddress = form.mailAddress,
    icon = form.icon,
    role = form.role.map(Role(_)).get,
    mail = form.mail,
    myReport = form.myReport,
    excludeMailTypeInSubject = form.excludeMailTypeInSubject,
    announcement = form.announcement,
    disabledCollapseComment = form.disabledCollapseComment,
    useShortcutKey = form.useShortcutKey,
    forceUtf8 = form.forceUtf8,
    language = form.language.map(Language(_)),
    timezone = form.timezone.map(Timezone(_)),
    joinedProjectIds = form.joinedProjectIds.map(ProjectId(_)),
    joinedGroupIds = form.joinedGroupIds.map(GroupId(_))
  )

  /**
   * Maps a command back to form fields, so role always comes out as Some and timezone is taken
   * from its id.
   */
  def toForm(command: AddUserCommand): AddUserForm = AddUserForm(
    userId = command.userId,
    name = command.name,
    mailAddress = command.mailAddress,
    icon = command.icon,
    role = Some(command.role.value),
    mail = command.mail,
    myReport = command.myReport,
    excludeMailTypeInSubject = command.excludeMailTypeInSubject,
    announcement = command.announcement,
    disabledCollapseComment = command.disabledCollapseComment,
    useShortcutKey = command.useShortcutKey,
    forceUtf8 = command.forceUtf8,
    language = command.language.map(_.value),
    timezone = command.timezone.map(_.id),
    joinedGroupIds = command.joinedGroupIds.map(_.value),
    joinedProjectIds = command.joinedProjectIds.map(_.value)
  )
}
