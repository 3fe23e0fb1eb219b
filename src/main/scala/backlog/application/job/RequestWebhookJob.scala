/*
 * Builds a webhook event, sends it through the webhook server, and saves a history row for the job
 * queue entry. The event comes either from a stored project activity and its configured webhook,
 * or, in test mode, from sample activity data sent to a given URL. The companion object writes the
 * parameter keys that execute later reads to pick between these paths. Loading uses read-only IO
 * contexts and the history insert uses a writable one.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.activity.{ ActivityType, ProjectActivityId, ProjectActivityRepository }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ Job, JobContext, JobQueueId }
import backlog.domain.model.notification.NotifiedUserRepository
import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.{ UserId, UserRepository }
import backlog.domain.model.webhook.{
  WebhookExecutionHistory,
  WebhookExecutionHistoryRepository,
  WebhookId,
  WebhookRepository
}
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Future

case class RequestWebhookJob @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    jobUserContextProvider: JobUserContextProvider,
    projectRepository: ProjectRepository,
    userRepository: UserRepository,
    webhookRepository: WebhookRepository,
    webhookExecutionHistoryRepository: WebhookExecutionHistoryRepository,
    projectActivityRepository: ProjectActivityRepository,
    notifiedUserRepository: NotifiedUserRepository,
    webhookServer: WebhookServer
) extends Job {
  import RequestWebhookJob._
  import contexts.appOperations
  override val name: String = RequestWebhookJob.name
  override def permits: Int = configuration.job.requestWebhookJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    // Picks the path from the parameters. If both webhookId and activityId parse as ints, the
    // stored-activity path wins, even when a test URL is also present. Otherwise a testWebhookUrl
    // parameter selects test mode, and any other mix fails.
    val event = (jobContext.parameterAsInt(PARAM_WEBHOOK_ID),
             jobContext.parameterAsInt(PARAM_ACTIVITY_ID),
             jobContext.parameters.get(PARAM_TEST_WEBHOOK_URL)) match {
      case (Some(webhookId), Some(activityId), _) =>
        createWebhookEvent(WebhookId(webhookId), ProjectActivityId(activityId))
      case (_, _, Some(testWebhookUrl)) =>
        createTestEvent(jobContext)
      case _ =>
        // A failed future here skips both the send and the history insert.
        Future.failed(new IllegalStateException(s"Invalid Webhook.(jobQueueId:${jobContext.jobQueueId})"))
    }

    event.flatMap { event =>
        implicit val ctx = jobUserContextProvider.get()
        // recoverWith wraps the send together with the first save. If saving fails after a
        // successful send, it also falls through to a second save that has no result.
        webhookServer.send(event).flatMap { result =>
          saveExecutionHistory(jobContext.jobQueueId, event, Some(result))
        }.recoverWith {
          // a failed request is still recorded, without a result
          case _ => saveExecutionHistory(jobContext.jobQueueId, event, None)
        }
      }
      .map(_ => ())
  }

  /**
   * Each lookup depends on the one before it. The webhook is looked up within the activity's
   * project. If createdUserId is empty, the `.get` throws inside the for-comprehension and the
   * returned future fails.
   */
  private def createWebhookEvent(webhookId: WebhookId, activityId: ProjectActivityId): Future[WebhookEvent] = {
    implicit val io = ioContextProvider.readOnly
    for {
      activity      <- projectActivityRepository.activityOfId(activityId)
      project       <- projectRepository.projectOfId(activity.projectId)
      webhook       <- webhookRepository.webhookOfId(project.id, webhookId)
      notifications <- notifiedUserRepository.allNotifiedOfProjectActivity(activityId)
      user          <- userRepository.userOfId(activity.createdUserId.get, FlagQuery.True)
    } yield {
      WebhookEvent(activity, Some(webhook.id), project, webhook.name, webhook.hookUrl, notifications, user)
    }
  }

  private def createTestEvent(jobContext: JobContext): Future[WebhookEvent] = {
    // Each test parameter is read with `.get`. A missing or non-integer value throws here, outside
    // any future.
    val projectId    = jobContext.parameterAsInt(PARAM_TEST_PROJECT_ID).map(ProjectId.apply).get
    val url          = jobContext.parameters.get(PARAM_TEST_WEBHOOK_URL).get
    val activityType = jobContext.parameterAsInt(PARAM_TEST_ACTIVITY_TYPE).map(ActivityType.apply).get
    val userId       = jobContext.parameterAsInt(PARAM_TEST_USER_ID).map(UserId.apply).get
    createTestEvent(projectId, activityType, url, userId)
  }

  /**
   * A test event has no webhook id and no notified users. The URL serves as both webhook name and
   * hook URL, and the activity is sample data built for the requested type and user.
   */
  private def createTestEvent(projectId: ProjectId,
                              activityType: ActivityType,
                              webhookUrl: String,
                              userId: UserId): Future[WebhookEvent] = {
    implicit val io = ioContextProvider.readOnly

    for {
      project <- projectRepository.projectOfId(projectId)
      user    <- userRepository.userOfId(userId, FlagQuery.True)
    } yield {
      val activity = WebhookTestDataFactory.createTestData(activityType, user)
      WebhookEvent(activity, None, project, webhookUrl, webhookUrl, Seq.empty, user)
    }
  }

  /**
   * With result None, requestBody and statusCode are stored as None, which marks a request that
   * did not complete.
   */
  private def saveExecutionHistory(jobQueueId: JobQueueId,
                                   event: WebhookEvent,
                                   result: Option[WebhookServerResult]): Future[WebhookExecutionHistory] = {
    // Uses a writable IO context, unlike the read-only ones used while building the event.
    implicit val io = ioContextProvider.get()
    webhookExecutionHistoryRepository.add(
      WebhookExecutionHistory(
        jobQueueId = jobQueueId,
        projectId = event.project.id,
        webhookId = event.webhookId,
        webhookName = event.webhookName,
        webhookUrl = event.hookUrl,
        activityType = event.activityType,
        requestBody = result.map(_.content),
        statusCode = result.map(_.statusCode)
      )
    )
  }
}

object RequestWebhookJob {

  val name: String = "jp.co.nulab.backlog.job.RequestWebhookJob"

  val PARAM_WEBHOOK_ID: String = "webhookId"

  val PARAM_ACTIVITY_ID: String = "activityId"

  val PARAM_TEST_PROJECT_ID: String = "testProjectId"

  val PARAM_TEST_WEBHOOK_URL: String = "testWebhookUrl"

  val PARAM_TEST_ACTIVITY_TYPE: String = "testActivityType"

  val PARAM_TEST_USER_ID: String = "testUserId"

  /**
   * The queue id is left undefined here. execute reads both ids back with parameterAsInt, so their
   * toString forms must be integer text for the webhook path to be taken.
   */
  def createJobContext(webhookId: WebhookId, projectActivityId: ProjectActivityId): JobContext = {
    val parameters = Map(
      PARAM_WEBHOOK_ID  -> webhookId.toString,
      PARAM_ACTIVITY_ID -> projectActivityId.toString
    )
    JobContext(JobQueueId.undefined, parameters, Map.empty)
  }

  /**
   * activityType is stored through its value so that execute can rebuild it with
   * ActivityType.apply. Without webhookId, execute routes this context to test mode.
   */
  def createJobContext(projectId: ProjectId,
                       url: String,
                       activityType: ActivityType,
                       userId: UserId): JobContext = {
    val parameters = Map(
      PARAM_TEST_PROJECT_ID     -> projectId.toString,
      PARAM_TEST_WEBHOOK_URL    -> url,
      PARAM_TEST_ACTIVITY_TYPE  -> activityType.value.toString,
      PARAM_TEST_USER_ID        -> userId.toString
    )
    JobContext(JobQueueId.undefined, parameters, Map.empty)
  }

}
