/*
 * Declares webhook delivery: send takes an event asynchronously and yields the response content
 * with a status code.
 */
package backlog.application.job

import backlog.domain.model.UserContext

import scala.concurrent.{ExecutionContext, Future}

case class WebhookServerResult(content: String, statusCode: Int)

trait WebhookServer {

  def send(event: WebhookEvent)(implicit ctx: UserContext, executor: ExecutionContext): Future[WebhookServerResult]

}
