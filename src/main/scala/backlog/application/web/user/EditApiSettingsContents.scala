/*
 * Builds the API settings page contents: the factory waits for the header DTO and wraps it,
 * leaving the error and flash-message DTOs at their no-argument defaults.
 */
package backlog
package application.web.user

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.support.IOContext
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ ExecutionContext, Future}

case class EditApiSettingsContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto()
) extends PageContents with Header with Errors with FlashMessages with SpaceActionTracking {
  /**
   * Every instance reports Settings as its page CSS name.
   */
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class EditApiSettingsContentsFactory @Inject() (
    headerDtoFactory: HeaderDtoFactory
  ) {

  def create()(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[EditApiSettingsContents] = {
    // If the header future fails, the returned future fails too, because map does not recover
    // errors.
    headerDtoFactory.create.map { headerDto =>
      EditApiSettingsContents(headerDto = headerDto)
    }
  }
}
