package backlog.server

import java.net.URI
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import javax.inject.{ Inject, Singleton }

import backlog.application.job.{ WebhookEvent, WebhookServer, WebhookServerResult }
import backlog.domain.model.UserContext

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Sends a webhook event as an HTTP POST of its JSON (written as the API writes its answers) to the
 * webhook's URL; the result is the body sent and the status answered.
 */
@Singleton
class HttpWebhookServer @Inject() (webServer: WebServer) extends WebhookServer {
  private val client = HttpClient.newHttpClient()

  override def send(event: WebhookEvent)(implicit ctx: UserContext, executor: ExecutionContext): Future[WebhookServerResult] =
    Future {
      val body = webServer.json.writeValueAsString(event)
      val request = HttpRequest.newBuilder(URI.create(event.hookUrl)).header("Content-Type", "application/json; charset=utf-8")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build()
      WebhookServerResult(body, client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode())
    }
}
