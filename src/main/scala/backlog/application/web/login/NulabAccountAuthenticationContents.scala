/*
 * Models four outcomes of the account-authentication step on the login page and wraps each in an
 * already-completed Future from a singleton factory, so callers can combine it with other
 * asynchronous results.
 */
package backlog.application.web.login

import javax.inject.Singleton

import backlog.application.web.common.PageContents

import scala.concurrent.Future

trait NulabAccountAuthenticationContents

/**
 * Only the two object cases mix in PageContents, both using the Common stylesheet; the other two
 * cases carry a string instead.
 */
case object NotYetOpenedNulabAccountAuth extends NulabAccountAuthenticationContents
  with PageContents {

  override val pageCssName: Option[String] = Some("Common")
}

case object DisabledNulabAccountAuth extends NulabAccountAuthenticationContents
  with PageContents {

  override val pageCssName: Option[String] = Some("Common")
}

case class UnavailableNulabAccountAuth(
  flashMessage: String
) extends NulabAccountAuthenticationContents

case class AvailableNulabAccountAuth(
  authenticationUrl: String
) extends NulabAccountAuthenticationContents

@Singleton
class NulabAccountAuthenticateContentsFactory {
  /**
   * Each factory method uses Future.successful, so no execution context is needed and no work is
   * scheduled.
   */
  def notYetOpened: Future[NulabAccountAuthenticationContents] = {
    Future.successful(NotYetOpenedNulabAccountAuth)
  }

  def disabled: Future[NulabAccountAuthenticationContents] = {
    Future.successful(DisabledNulabAccountAuth)
  }

  def unavailable(flashMessage: String): Future[NulabAccountAuthenticationContents] = {
    Future.successful(UnavailableNulabAccountAuth(flashMessage))
  }

  def available(authenticationUrl: String): Future[NulabAccountAuthenticationContents] = {
    Future.successful(AvailableNulabAccountAuth(authenticationUrl))
  }
}
