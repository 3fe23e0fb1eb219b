/*
 * Form value for a space notification's text, filled from the domain notification.
 */
package backlog.application.web.space

import backlog.domain.model.space.SpaceNotification

case class ChangeSpaceNotificationForm(content: String)
object ChangeSpaceNotificationForm {
  def fill(spaceNotification: SpaceNotification) =
    // Missing content fills the form with an empty string.
    new ChangeSpaceNotificationForm(spaceNotification.content.getOrElse(""))
}
