/*
 * Builds the contents of a page that confirms an account looked up by id. The page is either full,
 * carrying a header, errors, a flash message and the account's original data, or a bare disabled
 * page. The factory chains header creation and the account lookup as Futures, while the success
 * path reuses account data it is given and adds a flash message.
 */
package backlog.application.web.user

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.nulabaccount.{ NulabAccountOriginalData, NulabAccountAPIClient }
import backlog.support.IOContext

import javax.inject.{ Inject, Singleton }
import scala.concurrent.{ ExecutionContext, Future }

trait ConfirmNulabAccountContents

case class EnableConfirmNulabAccountContents(
        headerDto: HeaderDto,
        errorDto: ErrorDto = ErrorDto(),
        flashMessageDto: FlashMessageDto = FlashMessageDto(),
        nulabAccountOriginalData: NulabAccountOriginalData
    ) extends ConfirmNulabAccountContents with PageContents with Header with Errors with FlashMessages with SpaceActionTracking {

  override val pageCssName: Option[String] = Some("Settings")
}

case object DisableConfirmNulabAccountContents extends ConfirmNulabAccountContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

@Singleton
class ConfirmNulabAccountContentsFactory @Inject() (headerDtoFactory: HeaderDtoFactory, nulabAccountAPIClient: NulabAccountAPIClient) {

  /**
   * The header is built first and the lookup starts only after it succeeds, so a failure in either
   * step fails the whole Future. Errors and flash message keep their empty defaults.
   */
  def confirm(nulabId: String)(implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[ConfirmNulabAccountContents] =
    for {
      headerDto <- headerDtoFactory.create()
      nulabAccountOriginalData <- nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(nulabId)
    } yield EnableConfirmNulabAccountContents(
        headerDto = headerDto,
        nulabAccountOriginalData = nulabAccountOriginalData
    )

  /**
   * Needs no implicit context because it builds no header and makes no lookup.
   */
  def disable: Future[ConfirmNulabAccountContents] = Future.successful(DisableConfirmNulabAccountContents)

  /**
   * Does not call the API client, so the page shows exactly the data the caller passes in.
   */
  def success(nulabAccountOriginalData: NulabAccountOriginalData, flashMessage: String)(implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[ConfirmNulabAccountContents] =
    headerDtoFactory.create().map { headerDto =>
      EnableConfirmNulabAccountContents(
        headerDto = headerDto,
        flashMessageDto = FlashMessageDto(Some(flashMessage)),
        nulabAccountOriginalData = nulabAccountOriginalData
      )
    }

}
