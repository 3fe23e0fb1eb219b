/*
 * Immutable data holding a new webhook's name, description, URL, all-event flag and activity type
 * list.
 */
package backlog.application.api.webhook

import backlog.domain.model.activity.ActivityType

case class AddWebhookCommand(
    name: String,
    description: String,
    hookUrl: String,
    allEvent: Boolean,
    events: List[ActivityType]
)
