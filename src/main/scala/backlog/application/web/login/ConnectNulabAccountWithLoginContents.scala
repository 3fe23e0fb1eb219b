/*
 * Models the contents of the page that connects a Nulab account at login, as either an enabled
 * variant carrying fetched account data and a form, or a disabled singleton. The factory's create
 * fetches the account data by id asynchronously, while disable returns a completed future, so both
 * give callers the same result type.
 */
package backlog.application.web.login

import backlog.application.web.common.{ ErrorDto, Errors, FlashMessageDto, FlashMessages, HeaderDtoFactory, PageContents }
import backlog.domain.model.SpaceContext
import backlog.domain.model.nulabaccount.{NulabAccountAPIClient, NulabAccountOriginalData}
import backlog.support.IOContext
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Common supertype of both variants, letting the factory methods share one return type.
 */
trait ConnectNulabAccountWithLoginContents

case class EnableConnectNulabAccountWithLoginContents(
  errorDto:       ErrorDto        = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  nulabAccountOriginalData:         NulabAccountOriginalData,
  connectNulabAccountWithLoginForm: ConnectNulabAccountWithLoginForm
) extends ConnectNulabAccountWithLoginContents with PageContents with Errors with FlashMessages {
  override val pageCssName: Option[String] = Some("Common")
}

case object DisableConnectNulabAccountWithLoginContents extends ConnectNulabAccountWithLoginContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

@Singleton
class ConnectNulabAccountWithLoginContentsFactory @Inject()(
  headerDtoFactory:        HeaderDtoFactory,
  nulabAccountAPIClient: NulabAccountAPIClient
) {

  def create(
    nulabId:        String
  )(implicit ctx: SpaceContext, io: IOContext, ex: ExecutionContext): Future[ConnectNulabAccountWithLoginContents] = {
    // The single generator makes this a map: if the lookup fails, the returned future fails too.
    for {
      nulabAccountOriginalData <- nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(nulabId)
    } yield EnableConnectNulabAccountWithLoginContents(
      nulabAccountOriginalData = nulabAccountOriginalData,
      connectNulabAccountWithLoginForm = ConnectNulabAccountWithLoginForm(true, None, None, None)
    )
  }

  /**
   * No lookup is made, so this completes at once.
   */
  def disable(): Future[ConnectNulabAccountWithLoginContents] = {
    Future.successful(DisableConnectNulabAccountWithLoginContents)
  }
}

/**
 * The create method fills this with synchronize true and every other field empty.
 */
case class ConnectNulabAccountWithLoginForm(
  synchronize:          Boolean,
  userId:               Option[String],
  password:             Option[String],
  clientTimezoneOffset: Option[String]
)
