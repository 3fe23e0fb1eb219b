/*
 * Builds the page model for the password-change settings screen in three cases: a fresh page with
 * an optional flash message, a page after success with a flash message and an empty form, and a
 * page after a failed attempt that keeps the submitted form and its errors. Each factory method
 * first builds the header asynchronously and then yields the contents. The form's companion
 * converts between the optional form fields and an update command.
 */
package backlog.application.web.space

import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.space.{UserIconResourceRepository, UserOriginalDataRepository, UserProfileRepository}
import backlog.support.IOContext

case class EditUserProfilePasswordContents(
    headerDto: HeaderDto,
    errorDto: ErrorDto = ErrorDto(),
    flashMessageDto: FlashMessageDto = FlashMessageDto(),
    editUserProfilePasswordForm: EditUserProfilePasswordForm)
    extends PageContents with Header with Errors with FlashMessages with SpaceActionTracking {

  /**
   * Fixed to "Settings" for every instance, while the other fields are filled per case by the
   * factory.
   */
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class EditUserProfilePasswordContentsFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    userProfileRepository: UserProfileRepository,
    userIconResourceRepository: UserIconResourceRepository,
    userOriginalDataRepository: UserOriginalDataRepository) {

  def create(flashMessage: Option[String])(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[EditUserProfilePasswordContents] = {
    for {
      headerDto <- headerDtoFactory.create()
    } yield
      // errorDto keeps its default, so a freshly opened page carries no errors.
      EditUserProfilePasswordContents(headerDto,
                                      flashMessageDto = FlashMessageDto(flashMessage),
                                      editUserProfilePasswordForm = EditUserProfilePasswordForm())
  }

  def success(flashMessage: String)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[EditUserProfilePasswordContents] = {
    for {
      headerDto         <- headerDtoFactory.create()
      // Runs only after the header future completes, because the for-comprehension chains the two
      // futures; a failure of either fails the whole result.
      userOriginalData  <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
    } yield
      EditUserProfilePasswordContents(
        headerDto,
        flashMessageDto = FlashMessageDto(Some(flashMessage)),
        editUserProfilePasswordForm = EditUserProfilePasswordForm()
      )
  }

  def failed(editUserProfilePasswordForm: EditUserProfilePasswordForm, errorDto: ErrorDto)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[EditUserProfilePasswordContents] = {
    for {
      headerDto <- headerDtoFactory.create()
    } yield
      // The submitted form is handed back so the page can redisplay it, and the flash message
      // stays at its default.
      EditUserProfilePasswordContents(headerDto,
                                      errorDto = errorDto,
                                      editUserProfilePasswordForm = editUserProfilePasswordForm)
  }
}

case class EditUserProfilePasswordForm(currentPassword: Option[String] = None,
                                       password: Option[String] = None,
                                       confirmPassword: Option[String] = None)

object EditUserProfilePasswordForm {

  /**
   * Absent fields become empty strings, so a form with only password = Some("x") yields a command
   * of ("", "x", "").
   */
  def toCommand(form: EditUserProfilePasswordForm): UpdateUserPasswordCommand =
    UpdateUserPasswordCommand(
      currentPassword = form.currentPassword.getOrElse(""),
      newPassword = form.password.getOrElse(""),
      confirmPassword = form.confirmPassword.getOrElse("")
    )

  /**
   * Only the current password is copied back; the new and confirm fields stay None.
   */
  def toForm(command: UpdateUserPasswordCommand): EditUserProfilePasswordForm = EditUserProfilePasswordForm(
    currentPassword = Some(command.currentPassword)
  )
}
