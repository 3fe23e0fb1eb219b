/*
 * Assembles what the profile-settings page shows for the current user, and converts between that
 * page's form and an UpdateUserProfileCommand. Each factory method fetches the header, then the
 * user's original data, one after the other in a for-comprehension. It then adds icon choices and
 * a role label taken from the user context. create and success fill the form from stored profile
 * data, while failed keeps the submitted form and attaches its errors. The companion of
 * EditUserProfileForm fills a form from stored data, turns a form into a command and turns a
 * command back into a form.
 */
package backlog.application.web.space

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.nulabaccount.{ NulabAccount, NulabAccountRepository }
import backlog.domain.model.space._
import backlog.support.IOContext
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

case class EditUserProfileContents(
    headerDto: HeaderDto,
    errorDto: ErrorDto = new ErrorDto,
    flashMessageDto: FlashMessageDto = new FlashMessageDto,
    nulabAccount: Option[NulabAccount],
    defaultIconItems: List[SelectItem],
    userOriginalData: UserOriginalData,
    roleLabel: String,
    editUserProfileForm: EditUserProfileForm) extends PageContents with Header with Errors with FlashMessages with SpaceActionTracking {

  /**
   * Every page built from these contents gets the CSS name "Settings".
   */
  override val pageCssName: Option[String] = Some("Settings")

}

@Singleton
class EditUserProfileContentsFactory @Inject() (
    headerDtoFactory: HeaderDtoFactory,
    nulabAccountRepository: NulabAccountRepository,
    userProfileRepository: UserProfileRepository,
    userIconResourceRepository: UserIconResourceRepository,
    userOriginalDataRepository: UserOriginalDataRepository) {

  /**
   * The header, profile and original data are fetched in sequence, and if any Future fails, the
   * result fails too. A None flashMessage leaves the flash empty, and errorDto keeps its empty
   * default.
   */
  def create(flashMessage: Option[String])(
      implicit
      ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[EditUserProfileContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      userProfile <- userProfileRepository.userProfileOfUser(ctx.user.id)
      userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
    } yield {
      // Each configured name gets an "icons/" prefix and serves as both value and label, so
      // "a.png" becomes SelectItem("icons/a.png", "icons/a.png").
      val defaultIconItems: List[SelectItem] =
        ctx.configuration.defaultIconNames.map("icons/" + _).map(name => SelectItem(name, name))

      val roleLabel: String = ctx.messages.roleName(ctx.user.role)

      val editUserProfileForm: EditUserProfileForm =
        EditUserProfileForm.fill(userOriginalData, ctx.userSetting, userProfile, ctx.user.nulabAccount)

      EditUserProfileContents(
        headerDto = headerDto,
        flashMessageDto = new FlashMessageDto(flashMessage),
        nulabAccount = ctx.user.nulabAccount,
        defaultIconItems = defaultIconItems,
        userOriginalData = userOriginalData,
        roleLabel = roleLabel,
        editUserProfileForm = editUserProfileForm)
    }
  }

  /**
   * The caller supplies the profile instead of it being loaded, so the form shows exactly the
   * profile passed in. A flash message is always set here.
   */
  def success(userProfile: UserProfile, flashMessage: String)(
      implicit
      ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[EditUserProfileContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
    } yield {
      val roleLabel: String = ctx.messages.roleName(ctx.user.role)

      val defaultIconItems: List[SelectItem] =
        ctx.configuration.defaultIconNames.map("icons/" + _).map(name => SelectItem(name, name))

      val editUserProfileForm: EditUserProfileForm =
        EditUserProfileForm.fill(userOriginalData, ctx.userSetting, userProfile, ctx.user.nulabAccount)

      EditUserProfileContents(
        headerDto = headerDto,
        flashMessageDto = new FlashMessageDto(Some(flashMessage)),
        nulabAccount = ctx.user.nulabAccount,
        defaultIconItems = defaultIconItems,
        userOriginalData = userOriginalData,
        roleLabel = roleLabel,
        editUserProfileForm = editUserProfileForm)
    }
  }

  /**
   * The submitted form is reused as-is rather than refilled, so the user's entered values survive
   * alongside errorDto. No flash message is set.
   */
  def failed(editUserProfileForm: EditUserProfileForm, errorDto: ErrorDto)(
      implicit
      ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[EditUserProfileContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
    } yield {
      val roleLabel: String = ctx.messages.roleName(ctx.user.role)

      val defaultIconItems: List[SelectItem] =
        ctx.configuration.defaultIconNames.map("icons/" + _).map(name => SelectItem(name, name))

      EditUserProfileContents(
        headerDto = headerDto,
        errorDto = errorDto,
        nulabAccount = ctx.user.nulabAccount,
        defaultIconItems = defaultIconItems,
        userOriginalData = userOriginalData,
        roleLabel = roleLabel,
        editUserProfileForm = editUserProfileForm)
    }
  }

}

/**
 * originalIcon is None when the user has no icon. disabledCollapseComment holds the negation of
 * the stored collapse setting.
 */
case class EditUserProfileForm(
    name: String,
    mailAddress: String,
    originalIcon: Option[Boolean],
    icon: Option[String],
    synchronize: Boolean,
    disabledCollapseComment: Boolean,
    useShortcutKey: Boolean,
    sex: Option[Boolean],
    location: Option[String],
    biography: Option[String],
    profileUrl: List[String])

object EditUserProfileForm {

  val USER_ICON_URL = "UserIcon.action?iconId="

  /**
   * Unset settings fall back to fixed values. synchronize is false without an account, and
   * disabledCollapseComment is true only for Some(false), so None gives false. useShortcutKey is
   * true only for Some(true).
   */
  def fill(
    userOriginalData: UserOriginalData,
    userSetting: UserSetting,
    userProfile: UserProfile,
    optNulabAccount: Option[NulabAccount]): EditUserProfileForm = {
    EditUserProfileForm(
      name = userOriginalData.name,
      mailAddress = userOriginalData.mailAddress,
      // an icon uploaded by the user is served through USER_ICON_URL
      originalIcon = userOriginalData.icon.map(_.startsWith(USER_ICON_URL)),
      icon = userOriginalData.icon,
      synchronize = optNulabAccount.exists(_.synchronize),
      disabledCollapseComment = userSetting.useCollapseComment.contains(false),
      useShortcutKey = userSetting.useShortcutKey.contains(true),
      sex = userProfile.sex,
      location = userProfile.location,
      biography = userProfile.biography,
      profileUrl = userProfile.urlList)
  }

  /**
   * A None originalIcon becomes false, and form.icon goes through unchanged as defaultIconName.
   * The collapse flag is negated back, so disabledCollapseComment = true yields useCollapseComment
   * = false.
   */
  def toCommand(form: EditUserProfileForm, iconFile: Option[IconFile]): UpdateUserProfileCommand = {
    UpdateUserProfileCommand(
      synchronize = form.synchronize,
      originalIcon = form.originalIcon.contains(true),
      iconFile = iconFile,
      defaultIconName = form.icon,
      mailAddress = form.mailAddress,
      useCollapseComment = !form.disabledCollapseComment,
      useShortcutKey = form.useShortcutKey,
      name = form.name,
      sex = form.sex,
      location = form.location,
      biography = form.biography,
      profileUrls = form.profileUrl)
  }

  /**
   * This reverses toCommand, except that originalIcon is always Some here. The icon string comes
   * from the caller because the command holds an iconFile and a defaultIconName rather than a
   * single icon string.
   */
  def toForm(command: UpdateUserProfileCommand, icon: Option[String]): EditUserProfileForm = {
    EditUserProfileForm(
      name = command.name,
      mailAddress = command.mailAddress,
      originalIcon = Some(command.originalIcon),
      icon = icon,
      synchronize = command.synchronize,
      disabledCollapseComment = !command.useCollapseComment,
      useShortcutKey = command.useShortcutKey,
      sex = command.sex,
      location = command.location,
      biography = command.biography,
      profileUrl = command.profileUrls)
  }

}
