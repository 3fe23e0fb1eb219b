/*
 * Models a project's webhooks, checks their settings and records each sending, all in memory.
 * Webhook.update applies only the fields it is given and stamps the updater and the time.
 * subscribes decides whether an activity type is sent. WebhookValidator collects every failed rule
 * at once rather than stopping at the first.
 */
package backlog.domain.model.webhook

import java.net.URI
import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.error.ValidationError
import backlog.domain.model.job.JobQueueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

case class WebhookId(value: Int) {
  override def toString: String = value.toString
}

/** A URL of a project that is sent its activities: all of them, or those of the listed types. */
case class Webhook(
    id: WebhookId,
    projectId: ProjectId,
    name: String,
    description: String,
    hookUrl: String,
    allEvent: Boolean,
    events: List[ActivityType],
    createdUserId: Option[UserId],
    updatedUserId: Option[UserId],
    created: ZonedDateTime,
    updated: ZonedDateTime
) {

  /** None leaves a field unchanged. */
  def update(name: Option[String], description: Option[String], hookUrl: Option[String], allEvent: Option[Boolean],
             events: Option[List[ActivityType]], by: UserId): Webhook =
    // The updater and the updated time change on every call, even when all the fields are None.
    copy(name = name.getOrElse(this.name), description = description.getOrElse(this.description), hookUrl = hookUrl.getOrElse(this.hookUrl),
      allEvent = allEvent.getOrElse(this.allEvent), events = events.getOrElse(this.events), updatedUserId = Some(by), updated = Now.zonedDateTime)

  /**
   * With allEvent true, the events list is not consulted.
   */
  def subscribes(activityType: ActivityType): Boolean = allEvent || events.contains(activityType)
}

@Singleton
class WebhookRepository {
  private val webhooks = new Table[WebhookId, Webhook](_.id)

  def webhookOfId(projectId: ProjectId, webhookId: WebhookId)(implicit io: IOContext): Future[Webhook] =
    // A webhook of another project is not found, even with the right id.
    webhooks.one(s"No such webhook: $webhookId")(w => w.id == webhookId && w.projectId == projectId)

  def allWebhookOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Webhook]] =
    Future.successful(webhooks.filter(_.projectId == projectId))

  def add(webhook: Webhook)(implicit io: IOContext): Future[Webhook] = webhooks.put(webhook.copy(id = WebhookId(webhooks.nextId())))

  def update(webhook: Webhook)(implicit io: IOContext): Future[Webhook] = webhooks.put(webhook)

  def remove(webhookId: WebhookId)(implicit io: IOContext): Future[Unit] = webhooks.remove(_.id == webhookId)
}

object WebhookValidator extends backlog.domain.model.Validator[Webhook] {

  /** A name, an http or https URL, and an event unless all are sent. */
  override def test(a: Webhook)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    // Each rule yields an optional error and flatten keeps those present, so up to three come back
    // together. The URL must parse, use http or https and have a host: an ftp scheme fails, a URL
    // like http:/path has no authority and so no host, and a relative URL's null scheme is not in
    // the set.
    Future.successful(List(
      if (a.name.trim.isEmpty) Some(ValidationError("name", "err.required.name")) else None,
      if (Try(new URI(a.hookUrl)).toOption.exists(u => Set("http", "https")(u.getScheme) && u.getHost != null)) None
      else Some(ValidationError("hookUrl", "err.invalid.hookUrl")),
      if (a.allEvent || a.events.nonEmpty) None else Some(ValidationError("activityTypeIds", "err.required.activityTypeIds"))
    ).flatten)
}

/** One sending of an activity to a webhook; a failed one has no status and body. */
case class WebhookExecutionHistory(
    jobQueueId: JobQueueId,
    projectId: ProjectId,
    webhookId: Option[WebhookId],
    webhookName: String,
    webhookUrl: String,
    activityType: ActivityType,
    requestBody: Option[String],
    statusCode: Option[Int],
    id: Int = 0,
    created: ZonedDateTime = Now.zonedDateTime
)

@Singleton
class WebhookExecutionHistoryRepository {
  private[model] val histories = new Table[Int, WebhookExecutionHistory](_.id)

  def add(history: WebhookExecutionHistory)(implicit io: IOContext): Future[WebhookExecutionHistory] =
    // The id is replaced by the table's next one; created keeps the time set when the history was
    // constructed.
    histories.put(history.copy(id = histories.nextId()))
}
