/*
 * Holds a snapshot of one project activity together with the webhook it is delivered through, as
 * the input to WebhookServer.send. The companion's apply copies the id, activity type, content and
 * creation time from the ProjectActivity, so callers supply only the webhook and recipient
 * details.
 */
package backlog.application.job

import java.time.ZonedDateTime

import backlog.domain.model.activity._
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.project.Project
import backlog.domain.model.space.User
import backlog.domain.model.webhook.WebhookId

/**
 * Webhook event.
 */
case class WebhookEvent(
  id: ProjectActivityId,
  webhookId: Option[WebhookId],
  project: Project,
  webhookName: String,
  activityType: ActivityType,
  hookUrl: String,
  content: ProjectActivityContent,
  notifications: Seq[NotifiedUser],
  createdUser: User,
  created: ZonedDateTime
)

object WebhookEvent {

  /**
   * This overloads the case-class constructor; created is the activity's own timestamp, not the
   * time of building or sending.
   */
  def apply(
    projectActivity: ProjectActivity,
    webhookId: Option[WebhookId],
    project: Project,
    webhookName: String,
    hookUrl: String,
    notifications: Seq[NotifiedUser],
    createdUser: User): WebhookEvent = {
    WebhookEvent(
      projectActivity.id,
      webhookId,
      project,
      webhookName,
      projectActivity.activityType,
      hookUrl,
      projectActivity.content,
      notifications,
      createdUser,
      projectActivity.created
    )
  }

}
