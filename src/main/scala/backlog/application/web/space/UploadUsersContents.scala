/*
 * Builds the page contents for the bulk user-upload screen and holds the submitted rows. The
 * factory fetches header data and the add-user permission together in one Future, then sets the
 * Japanese flag, which selects the default encoding and the encodings offered. The forms turn
 * uploaded rows into UploadUser values.
 */
package backlog.application.web.space

import javax.inject.{Inject, Singleton}

import backlog.application.web.common._
import backlog.application.web.tracking.UserActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.space.{Language, UploadUser, UserService}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class UploadUsersContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  canAddUser: Boolean,
  isJapanese: Boolean)
    extends PageContents with Header with Errors with FlashMessages with UserActionTracking {
  val MAX_USERS_IN_FILE = 100

  val JP_DEFAULT_ENCODING      = "Windows-31J"
  val DEFAULT_ENCODING         = "UTF-8"
  /**
   * Pairs of charset name and display label; Japanese users get Windows-31J, labelled Shift_JIS,
   * ahead of UTF-8.
   */
  val JP_DEFAULT_ENCODINGS     = List((JP_DEFAULT_ENCODING, "Shift_JIS"), (DEFAULT_ENCODING, "UTF-8"))
  val DEFAULT_ENCODINGS        = List((DEFAULT_ENCODING, "UTF-8"))
  override val pageCssName: Option[String] = Some("Settings")
  def encoding: String         = if (isJapanese) JP_DEFAULT_ENCODING else DEFAULT_ENCODING
  def encodingList             = if (isJapanese) JP_DEFAULT_ENCODINGS else DEFAULT_ENCODINGS
}

@Singleton
class UploadUsersContentsFactory @Inject()(headerDtoFactory: HeaderDtoFactory, userService: UserService) {
  def create()(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[UploadUsersContents] = {
    for {
      headerDto  <- headerDtoFactory.create
      canAddUser <- userService.canAddUser
    } yield {
      // The user's own language wins over the space's: no user language plus a Japanese space
      // gives isJapanese true.
      val lang = ctx.user.lang getOrElse ctx.space.lang
      UploadUsersContents(headerDto = headerDto, canAddUser = canAddUser, isJapanese = lang == Language.Japanese)
    }
  }
}

case class UploadUsersForm(uploadUserFormList: List[UploadUserForm]) {
  def toUploadUserList: List[UploadUser] = uploadUserFormList.map(_.toUploadUser)
}

/**
 * lineNumber is not copied into UploadUser.
 */
case class UploadUserForm(userId: String, name: String, mailAddress: String, roleType: String, lineNumber: Int) {
  def toUploadUser =
    UploadUser(userId = userId, name = name, mailAddress = mailAddress, roleType = roleType)
}
