/*
 * Models each outcome of the account authentication callback as a value of one marker trait, with
 * case objects for outcomes that carry no data and case classes for those carrying an id, user,
 * URL or message. A stateless singleton factory builds each outcome and wraps it in a completed
 * Future, so callers can compose the result with other asynchronous steps. The trait is not
 * sealed, so pattern matches on it are not checked for exhaustiveness.
 */
package backlog.application.web.login

import backlog.application.web.common.PageContents
import backlog.domain.model.space.User
import javax.inject.Singleton

import scala.concurrent.Future

// --- presentation models

trait NulabAccountAuthenticateCallbackContents

/**
 * Only these two case objects also mix in PageContents, and both set the page CSS name to
 * "Common".
 */
case object NotYetOpenedNulabAccount extends NulabAccountAuthenticateCallbackContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

case object DisabledNulabAccount extends NulabAccountAuthenticateCallbackContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

/**
 * The optional url is stored exactly as the factory receives it.
 */
case class CancelledLoginViaNulabAccount(url: Option[String]) extends NulabAccountAuthenticateCallbackContents

case class LoginFailedViaNulabAccount(flashErrorMessage: String) extends NulabAccountAuthenticateCallbackContents

case class ConfirmNulabAccount(nulabId: String) extends NulabAccountAuthenticateCallbackContents

case class ConnectedNulabAccount(nulabId: String) extends NulabAccountAuthenticateCallbackContents

/**
 * Pairs the already-known user with an optional url.
 */
case class AlreadyLogined(user: User, url: Option[String]) extends NulabAccountAuthenticateCallbackContents

case class SwitchUser(nulabId: String) extends NulabAccountAuthenticateCallbackContents

case class Connect(nulabId: String) extends NulabAccountAuthenticateCallbackContents

case class Login(user: User, url: Option[String], firstLogin: Boolean) extends NulabAccountAuthenticateCallbackContents

/**
 * ファクトリー
 */
@Singleton
class NulabAccountAuthenticateCallbackContentsFactory {

  /**
   * Each factory method uses Future.successful, so the Future is already completed, no
   * ExecutionContext is needed and no work is scheduled.
   */
  def notYetOpened: Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(NotYetOpenedNulabAccount)
  }

  def disabled: Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(DisabledNulabAccount)
  }

  def cancelled(url: Option[String]): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(CancelledLoginViaNulabAccount(url))
  }

  def failed(flashErrorMessage: String): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(LoginFailedViaNulabAccount(flashErrorMessage))
  }

  def confirm(nulabId: String): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(ConfirmNulabAccount(nulabId))
  }

  def connected(nulabId: String): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(ConnectedNulabAccount(nulabId))
  }

  def alreadyLogined(user: User, url: Option[String]): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(AlreadyLogined(user, url))
  }

  def switchUser(nulabId: String): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(SwitchUser(nulabId))
  }

  def connect(nulabId: String): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(Connect(nulabId))
  }

  /**
   * firstLogin is passed through unchanged alongside the user and optional url.
   */
  def login(user: User, url: Option[String], firstLogin: Boolean): Future[NulabAccountAuthenticateCallbackContents] = {
    Future.successful(Login(user, url, firstLogin))
  }

}
