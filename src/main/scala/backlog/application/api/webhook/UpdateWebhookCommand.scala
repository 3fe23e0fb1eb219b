/*
 * Same webhook fields as the add command, each wrapped in Option so any subset may be supplied.
 */
package backlog.application.api.webhook

import backlog.domain.model.activity.ActivityType

case class UpdateWebhookCommand(
    name: Option[String],
    description: Option[String],
    hookUrl: Option[String],
    allEvent: Option[Boolean],
    events: Option[List[ActivityType]]
)
