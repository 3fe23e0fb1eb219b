/*
 * Builds the view model for the space-settings page that edits one user, and converts values
 * between that page's form, the update command and stored user data. EditUserContentsFactory
 * builds EditUserContents three ways: create loads everything for first display, success rebuilds
 * the page from values just saved plus a flash message, and failed reloads the stored user but
 * keeps the submitted form and its errors. Each way chains repository futures one after another in
 * a for-comprehension, so any failed lookup fails the whole page future. EditUserForm's fill,
 * toCommand and toForm copy fields between domain objects, the form and UpdateUserCommand.
 */
package backlog.application.web.space

import backlog.application.web.common._
import backlog.domain.model.group.{ Group, GroupId }
import backlog.domain.model.nulabaccount.NulabAccountRole
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.domain.model.group
import backlog.support.FlagQuery.{ Both, True }
import backlog.support.{ FlagQuery, IOContext }
import backlog.domain.model.UserContext

import javax.inject.{ Inject, Singleton }
import scala.concurrent.{ ExecutionContext, Future }

/**
 * joinedProjectIdsByGroups holds projects reached through the user's group memberships, kept apart
 * from the projects the form lists as directly joined. errorDto and flashMessageDto default to
 * empty, so create and success leave errors empty and failed leaves the flash empty.
 */
case class EditUserContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  defaultIconItems: List[SelectItem],
  user: User,
  userOriginalData: UserOriginalData,
  allGroups: List[Group],
  allProjects: List[Project],
  allProjectGroups: List[ProjectGroup],
  joinedProjectIdsByGroups: List[ProjectId],
  editUserForm: EditUserForm
) extends PageContents with Header with Errors with FlashMessages {

  override val pageCssName: Option[String] = Some("Settings")

  /**
   * The label comes from nulabAccountRole, not from user.role, which is what the form edits; the
   * User role is shown with the member message key.
   */
  def roleText(implicit ctx: UserContext): String = {
    user.nulabAccountRole match {
      case NulabAccountRole.Admin => ctx.messages("lbl.nulabaccount.role.admin")
      case NulabAccountRole.Guest => ctx.messages("lbl.nulabaccount.role.guest")
      case NulabAccountRole.User  => ctx.messages("lbl.nulabaccount.role.member")
    }
  }
}

@Singleton
class EditUserContentsFactory @Inject()(
  headerDtoFactory: HeaderDtoFactory,
  userRepository: UserRepository,
  userSettingRepository: UserSettingRepository,
  userMailSettingRepository: UserMailSettingRepository,
  groupRepository: group.GroupRepository,
  userOriginalDataRepository: UserOriginalDataRepository,
  groupMemberRepository: group.GroupMemberRepository,
  projectRepository: ProjectRepository,
  projectGroupRepository: ProjectGroupRepository
) {

  /**
   * Builds the page for first display, filling the form entirely from what is stored for this user
   * in the current space.
   */
  def create(userId: UserId, flashMessage: Option[String])(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext
  ): Future[EditUserContents] = {
    for {
      headerDto          <- headerDtoFactory.create
      user               <- userRepository.userOfId(userId, ctx.space.id, True)
      // Uses the id of the user just loaded, so this runs only after the lookup above succeeds.
      userOriginalData   <- userOriginalDataRepository.userOriginalDataOfUser(user.id)
      userSetting        <- userSettingRepository.userSettingOfUserId(userId)
      userMailSetting    <- userMailSettingRepository.userMailSettingOfUserId(userId)
      allGroups          <- groupRepository.allGroups(ctx.space.id)
      allGroupMembers    <- groupMemberRepository.allGroupMembersOfUser(userId)
      allProjects        <- projectRepository.allProjectsOfSpaceId(ctx.space.id, Both)
      // Loads project groups for every project in the space, not just the user's projects.
      allProjectGroups   <- projectGroupRepository.projectGroupsByProjectIds(allProjects.map(_.id))
      // A plain binding inside the for-comprehension, so no future is awaited here; the group ids
      // feed both the group-project lookup and the form.
      joinedGroupIds     = allGroupMembers.map(_.groupId)
      // Projects the user is related to by user id, which become the form's joined projects, while
      // the next call finds projects related to the user's groups.
      joinedProjects     <- projectRepository.allRelatedProjects(user.id, Both)
      joinedProjectByGroups <- projectRepository.allRelatedProjects(joinedGroupIds, Both)
      joinedProjectIdsByGroups = joinedProjectByGroups.map(_.id)
    } yield {
      new EditUserContents(
        headerDto = headerDto,
        flashMessageDto = FlashMessageDto(flashMessage),
        defaultIconItems = ctx.configuration.defaultIconNames
          .map(name => s"icons/$name")
          .map(name => SelectItem(name, name)),
        user = user,
        userOriginalData = userOriginalData,
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        joinedProjectIdsByGroups = joinedProjectIdsByGroups,
        editUserForm = EditUserForm.fill(
          user,
          userOriginalData,
          userSetting,
          userMailSetting,
          joinedGroupIds,
          joinedProjects.map(_.id)
        )
      )
    }
  }
  /**
   * Rebuilds the page after a save from the values passed in rather than reloading the user,
   * settings or memberships, so the form shows exactly what was saved.
   */
  def success(
    user: User,
    userOriginalData: UserOriginalData,
    userSetting: UserSetting,
    userMailSetting: UserMailSetting,
    joinedGroupIds: List[GroupId],
    joinedProjectIds: List[ProjectId],
    flashMessage: String
  )(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext
  ): Future[EditUserContents] = {
    for {
      headerDto        <- headerDtoFactory.create
      allGroups        <- groupRepository.allGroups(ctx.space.id)
      allGroupMembers  <- groupMemberRepository.allGroupMembersOfUser(user.id)
      allProjects      <- projectRepository.allProjectsOfSpaceId(ctx.space.id, Both)
      allProjectGroups <- projectGroupRepository.projectGroupsByProjectIds(allProjects.map(_.id))
      // Group projects are looked up from the passed joinedGroupIds, not from stored memberships,
      // so they match the saved selection.
      joinedProjectByGroups <- projectRepository.allRelatedProjects(joinedGroupIds, FlagQuery.Both)
      joinedProjectIdsByGroups = joinedProjectByGroups.map(_.id)
    } yield {
      new EditUserContents(
        headerDto = headerDto,
        flashMessageDto = FlashMessageDto(Some(flashMessage)),
        defaultIconItems = ctx.configuration.defaultIconNames
          .map(name => s"icons/$name")
          .map(name => SelectItem(name, name)),
        user = user,
        userOriginalData = userOriginalData,
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        joinedProjectIdsByGroups = joinedProjectIdsByGroups,
        editUserForm = EditUserForm.fill(
          user,
          userOriginalData,
          userSetting,
          userMailSetting,
          joinedGroupIds,
          joinedProjectIds
        )
      )
    }
  }
  /**
   * Redisplays the page after a rejected submission: the user and original data are reloaded for
   * display, but the form is the submitted one, so user settings are not fetched.
   */
  def failed(userId: UserId, editUserForm: EditUserForm, errorDto: ErrorDto)(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext
  ): Future[EditUserContents] = {
    for {
      headerDto          <- headerDtoFactory.create
      user               <- userRepository.userOfId(userId, ctx.space.id, True)
      userOriginalData   <- userOriginalDataRepository.userOriginalDataOfUser(user.id)
      allGroups          <- groupRepository.allGroups(ctx.space.id)
      allGroupMembers    <- groupMemberRepository.allGroupMembersOfUser(userId)
      allProjects        <- projectRepository.allProjectsOfSpaceId(ctx.space.id, Both)
      allProjectGroups   <- projectGroupRepository.projectGroupsByProjectIds(allProjects.map(_.id))
      // Group ids come from stored memberships, so the group-project list reflects the saved
      // state, not the rejected input.
      joinedGroupIds     = allGroupMembers.map(_.groupId)
      joinedProjectByGroups <- projectRepository.allRelatedProjects(joinedGroupIds, FlagQuery.Both)
      joinedProjectIdsByGroups = joinedProjectByGroups.map(_.id)
    } yield {
      new EditUserContents(
        headerDto = headerDto,
        errorDto = errorDto,
        defaultIconItems = ctx.configuration.defaultIconNames
          .map(name => s"icons/$name")
          .map(name => SelectItem(name, name)),
        user = user,
        userOriginalData = userOriginalData,
        allGroups = allGroups,
        allProjects = allProjects,
        allProjectGroups = allProjectGroups,
        joinedProjectIdsByGroups = joinedProjectIdsByGroups,
        editUserForm = editUserForm
      )
    }
  }
}

/**
 * Ids are kept as raw Ints and role as its Int value so the form binds to plain HTML fields; fill
 * and toCommand convert them from and to typed ids.
 */
case class EditUserForm(
  name: String,
  mailAddress: String,
  originalIcon: Option[Boolean],
  icon: Option[String],
  role: Int,
  mail: Boolean,
  myReport: Boolean,
  excludeMailTypeInSubject: Boolean,
  announcement: Boolean,
  forceUtf8: Boolean,
  useShortcutKey: Boolean,
  language: Option[String],
  timezone: Option[String],
  joinedGroupIds: List[Int],
  joinedProjectIds: List[Int]
)

object EditUserForm {
  /**
   * An icon path starting with this prefix marks an uploaded icon rather than one of the default
   * icons.
   */
  val USER_ICON_URL: String = "UserIcon.action?iconId="
  def fill(
    user: User,
    userOriginalData: UserOriginalData,
    userSetting: UserSetting,
    userMailSetting: UserMailSetting,
    joinedGroupIds: List[GroupId],
    joinedProjectIds: List[ProjectId]
  ) =
    EditUserForm(
      name = userOriginalData.name,
      mailAddress = userOriginalData.mailAddress,
      originalIcon = userOriginalData.icon.map(_.startsWith(USER_ICON_URL)),
      icon = userOriginalData.icon,
      role = user.role.value,
      mail = userMailSetting.mail,
      myReport = userMailSetting.myReport,
      excludeMailTypeInSubject = userMailSetting.excludeMailTypeInSubject,
      announcement = userMailSetting.announcement,
      forceUtf8 = userMailSetting.forceUtf8,
      useShortcutKey = userSetting.useShortcutKey.contains(true),
      language = user.lang.map(_.value),
      timezone = user.timezone,
      joinedGroupIds = joinedGroupIds.map(_.value),
      joinedProjectIds = joinedProjectIds.map(_.value)
    )

  /**
   * Turns a submitted form into an update command; originalIcon None or Some(false) both become
   * false, and the form's icon path is passed as defaultIconName next to any uploaded file.
   */
  def toCommand(form: EditUserForm, iconFile: Option[IconFile]) = {
    UpdateUserCommand(
      name = form.name,
      mailAddress = form.mailAddress,
      role = Role(form.role),
      originalIcon = form.originalIcon.contains(true),
      iconFile = iconFile,
      defaultIconName = form.icon,
      mail = form.mail,
      myReport = form.myReport,
      excludeMailTypeInSubject = form.excludeMailTypeInSubject,
      announcement = form.announcement,
      useShortcutKey = form.useShortcutKey,
      language = form.language.map(Language.apply),
      timezone = form.timezone.map(Timezone.apply),
      forceUtf8 = form.forceUtf8,
      joinedProjectIds = form.joinedProjectIds.map(ProjectId.apply),
      joinedGroupIds = form.joinedGroupIds.map(GroupId.apply)
    )
  }

  /**
   * Rebuilds a form from a command, such as when redisplaying input; the icon is passed in
   * separately, and originalIcon is always Some.
   */
  def toForm(command: UpdateUserCommand, icon: Option[String]) = {
    EditUserForm(
      name = command.name,
      mailAddress = command.mailAddress,
      originalIcon = Some(command.originalIcon),
      icon = icon,
      role = command.role.value,
      mail = command.mail,
      myReport = command.myReport,
      excludeMailTypeInSubject = command.excludeMailTypeInSubject,
      announcement = command.announcement,
      forceUtf8 = command.forceUtf8,
      useShortcutKey = command.useShortcutKey,
      language = command.language.map(_.value),
      timezone = command.timezone.map(_.id),
      joinedGroupIds = command.joinedGroupIds.map(_.value),
      joinedProjectIds = command.joinedProjectIds.map(_.value)
    )
  }
}
