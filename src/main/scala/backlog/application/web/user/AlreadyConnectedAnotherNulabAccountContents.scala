/*
 * Builds page contents in one of two forms: an enabled form that carries header data plus the
 * original data fetched for a given Nulab id, or a fixed disabled form with no data. The factory's
 * alreadyConnected runs its two lookups in turn and fails if either fails, while disable returns
 * the disabled object already completed.
 */
package backlog.application.web.user

import javax.inject.{ Inject, Singleton }
import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.nulabaccount.{ NulabAccountAPIClient, NulabAccountOriginalData }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

trait AlreadyConnectedAnotherNulabAccountContents

/**
 * The error and flash fields default to empty DTOs, so the factory supplies only the header and
 * account data, naming the last argument because it follows defaulted ones.
 */
case class EnableAlreadyConnectedAnotherNulabAccountContents(headerDto: HeaderDto,
                                                             errorDto: ErrorDto = ErrorDto(),
                                                             flashMessageDto: FlashMessageDto = FlashMessageDto(),
                                                             nulabAccountOriginalData: NulabAccountOriginalData) extends AlreadyConnectedAnotherNulabAccountContents with PageContents with Header with Errors with FlashMessages with SpaceActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

case object DisableAlreadyConnectedAnotherNulabAccountContents extends AlreadyConnectedAnotherNulabAccountContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

@Singleton
class AlreadyConnectedAnotherNulabAccountContentsFactory @Inject() (headerDtoFactory: HeaderDtoFactory,
                                                                    nulabAccountAPIClient: NulabAccountAPIClient) {

  def alreadyConnected(nulabId: String)(implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[AlreadyConnectedAnotherNulabAccountContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      // The for-comprehension chains these with flatMap, so this lookup starts only after the
      // header future succeeds; the two calls never overlap.
      nulabAccountOriginalData <- nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(nulabId)
    } yield EnableAlreadyConnectedAnotherNulabAccountContents(headerDto, nulabAccountOriginalData = nulabAccountOriginalData)
  }

  /**
   * The disabled form needs no context or lookups, so an already-completed future is returned.
   */
  def disable: Future[AlreadyConnectedAnotherNulabAccountContents] = Future.successful(DisableAlreadyConnectedAnotherNulabAccountContents)
}
