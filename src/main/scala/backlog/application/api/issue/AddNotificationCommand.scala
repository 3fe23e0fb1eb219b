/*
 * Holds the list of user ids to notify about an issue.
 */
package backlog.application.api.issue

import backlog.domain.model.space.UserId

case class AddNotificationCommand(notifiedUserId: List[UserId])
