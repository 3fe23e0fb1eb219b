/*
 * Models the states of an account-disconnect page: a disabled state that also supplies page
 * styling, and an enabled state with an optional error, each returned by the factory as an
 * already-completed Future.
 */
package backlog.application.web.user

import backlog.application.web.common.PageContents

import scala.concurrent.Future

trait DisconnectNulabAccountContents

case class EnableDisconnectNulabAccountContents(errorMessage: Option[String]) extends DisconnectNulabAccountContents {
  /**
   * True only for results built through failed, since success passes None.
   */
  def hasError: Boolean = errorMessage.nonEmpty
}

case object DisableDisconnectNulabAccountContents extends DisconnectNulabAccountContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

@javax.inject.Singleton
class DisconnectNulabAccountContentsFactory {
  /**
   * No asynchronous work is done here.
   */
  def disable: Future[DisconnectNulabAccountContents] = {
    Future.successful(DisableDisconnectNulabAccountContents)
  }

  def success: Future[DisconnectNulabAccountContents] = {
    Future.successful(EnableDisconnectNulabAccountContents(None))
  }

  def failed(errorMessage: String): Future[DisconnectNulabAccountContents] = {
    Future.successful(EnableDisconnectNulabAccountContents(Some(errorMessage)))
  }
}
