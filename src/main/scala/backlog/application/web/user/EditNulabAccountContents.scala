/*
 * Builds the contents of the Nulab account editing page as one of three variants: an editable page
 * with header, errors and flash messages, a disabled page, or a connect step that carries an
 * authentication URL. The factory returns every variant as a Future, and the editable variants
 * first wait for the injected header factory's header, then map it into the page.
 */
package backlog.application.web.user

import javax.inject.Inject

import javax.inject.Singleton
import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.support.IOContext

import scala.concurrent.{ Future, ExecutionContext }

/**
 * Common supertype so each factory method can return any variant.
 */
trait EditNulabAccountContents

case class EnableEditNulabAccountContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto()
) extends EditNulabAccountContents with PageContents with Header with Errors with FlashMessages with SpaceActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

case object DisableEditNulabAccountContents extends EditNulabAccountContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

/**
 * Carries only the URL and mixes in no page traits.
 */
case class ConnectNulabAccountContents(authenticationUrl: String) extends EditNulabAccountContents

@Singleton
class EditNulabAccountContentsFactory @Inject() (headerDtoFactory: HeaderDtoFactory) {

  def create(flashMessage: Option[String], flashErrorMessage: Option[String])(implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[EditNulabAccountContents] =
    headerDtoFactory.create().map { headerDto =>
      EnableEditNulabAccountContents(
        headerDto,
        flashMessageDto = FlashMessageDto(flashMessage, flashErrorMessage)
      )
    }

  /**
   * Needs no header, so the Future completes at once.
   */
  def disable: Future[EditNulabAccountContents] = Future.successful(DisableEditNulabAccountContents)

  /**
   * Same editable page, but only an error flash is set and no normal message.
   */
  def cannotAccess(flashErrorMessage: String)(implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[EditNulabAccountContents] =
    headerDtoFactory.create().map { headerDto =>
      EnableEditNulabAccountContents(headerDto, flashMessageDto = FlashMessageDto(flashErrorMessage = Some(flashErrorMessage)))
    }

  def connect(authenticationUrl: String): Future[EditNulabAccountContents] =
    Future.successful(ConnectNulabAccountContents(authenticationUrl = authenticationUrl))
}
