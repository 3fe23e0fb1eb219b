/*
 * Maps the webhook API of one project onto WebhookApplicationService, and each route pattern opens
 * with a group for the project id or key, which the handlers read as request.path.head. Listing,
 * reading, adding, updating and deleting pass straight through to the service. The test route
 * instead checks that the caller is an admin or the project leader, then queues a
 * RequestWebhookJob so the hook URL is requested later, not during the request.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future

import backlog.application.api.webhook.{ AddWebhookCommand, UpdateWebhookCommand, WebhookApplicationService }
import backlog.application.UserPrivilegeService
import backlog.application.job.RequestWebhookJob
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.job.JobService
import backlog.domain.model.space.Role
import backlog.domain.model.webhook.WebhookId

/**
 * The routes of a project's webhooks, and the sending of a test event of a type to a URL.
 */
@Singleton
class WebhookRoutes @Inject() (webhookApplicationService: WebhookApplicationService, userPrivilegeService: UserPrivilegeService, jobService: JobService) {
  import Route._

  private val W = "/projects/([^/]+)/webhooks"

  /**
   * Reads the second capture group, so it is used only on patterns ending in (\\d+).
   */
  private def webhookId(request: Request) = WebhookId(request.path(1).toInt)

  /**
   * Gives one ActivityType per repeated activityTypeIds value; a non-numeric value makes toInt
   * throw NumberFormatException.
   */
  private def events(request: Request) = request.params("activityTypeIds").map(t => ActivityType(t.toInt))

  val all: List[Route] = List(
    api("GET", W) { (request, ctx) => webhookApplicationService.allWebhooksOfProject(request.path.head)(ctx) },
    api("GET", s"$W/(\\d+)") { (request, ctx) => webhookApplicationService.webhookOfId(request.path.head, webhookId(request))(ctx) },
    api("POST", W) { (request, ctx) =>
      webhookApplicationService.addWebhook(request.path.head, AddWebhookCommand(request.required("name"),
        request.param("description").getOrElse(""), request.required("hookUrl"), request.bool("allEvent").getOrElse(false), events(request)))(ctx)
    },
    api("PATCH", s"$W/(\\d+)") { (request, ctx) =>
      // Absent fields become None; the event list becomes Some only when activityTypeIds was sent,
      // so omitting it is told apart from sending an empty list.
      webhookApplicationService.updateWebhook(request.path.head, webhookId(request), UpdateWebhookCommand(request.param("name"),
        request.param("description"), request.param("hookUrl"), request.bool("allEvent"),
        Some(events(request)).filter(_ => request.fields.contains("activityTypeIds"))))(ctx)
    },
    api("POST", s"$W/test") { (request, ctx) =>
      userPrivilegeService.isMemberOfProjectIdOrKey(request.path.head, Seq(Role.Admin), projectLeader = true) { project =>
        // queueJob runs synchronously here and its result is wrapped in an already completed
        // Future.
        Future.successful(jobService.queueJob(RequestWebhookJob.name, RequestWebhookJob.createJobContext(project.id, request.required("hookUrl"),
          ActivityType(request.required("activityTypeId").toInt), ctx.user.id)))
      }(ctx)
    },
    api("DELETE", s"$W/(\\d+)") { (request, ctx) => webhookApplicationService.deleteWebhook(request.path.head, webhookId(request))(ctx) }
  )
}
