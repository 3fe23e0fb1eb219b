/*
 * Builds the login page's view model. create wraps the form and an optional flash error in an
 * already-completed Future, and loginFailed maps over that result to add the localized "err.login"
 * error and set the invalid-credentials flag.
 */
package backlog.application.web.login

import javax.inject.Singleton

import backlog.application.web.common._
import backlog.domain.model.BacklogContext

import scala.concurrent.{ExecutionContext, Future}

case class LoginContents(
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  loginForm: LoginForm,
  information: List[String] = Nil,
  spaceInformation: List[String] = Nil,
  invalidUserIdOrPassword: Boolean = false)
  extends PageContents with FlashMessages with Errors {

  override val pageCssName: Option[String] = Some("Common")
}

/**
 * ログインページのコンテンツを生成するクラス
 */
@Singleton
class LoginContentsFactory {

  /**
   * The body is evaluated at once on the calling thread, so no ExecutionContext is needed here.
   */
  def create(loginForm: LoginForm, flashErrorMessage: Option[String]): Future[LoginContents] = Future.successful {
    val flashMessageDto = FlashMessageDto(flashErrorMessage = flashErrorMessage)
    LoginContents(flashMessageDto = flashMessageDto, loginForm = loginForm)
  }

  def loginFailed(loginForm: LoginForm)(implicit ctx: BacklogContext, ec: ExecutionContext): Future[LoginContents] = {
    // None is passed, so a failed login shows no flash error, only the error DTO.
    create(loginForm, None).map {
      _.copy(
        errorDto = ErrorDto(List(ctx.messages("err.login"))),
        invalidUserIdOrPassword = true
      )
    }
  }
}
