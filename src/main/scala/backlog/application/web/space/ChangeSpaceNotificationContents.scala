/*
 * Page contents for the space notification settings screen, combining header, error and
 * flash-message data with the change form.
 */
package backlog.application.web.space

import backlog.application.web.common._

/**
 * Error and flash DTOs default to fresh instances, so callers need only supply header and form.
 */
case class ChangeSpaceNotificationContents(headerDto: HeaderDto,
                                           errorDto: ErrorDto = ErrorDto(),
                                           flashMessageDto: FlashMessageDto = FlashMessageDto(),
                                           changeSpaceNotificationForm: ChangeSpaceNotificationForm
                                          )
  extends PageContents
  with Header
  with Errors
  with FlashMessages {

  /**
   * Selects the Settings stylesheet.
   */
  override val pageCssName: Option[String] = Some("Settings")

}
