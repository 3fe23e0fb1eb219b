/*
 * Pairs a webhook with its creating and updating users, looked up through the user repository, to
 * form a response model; the list variant builds one per webhook and keeps input order.
 */
package backlog.application.api.webhook

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.space.{ User, UserRepository }
import backlog.domain.model.webhook.Webhook
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class WebhookJson(
  webhook: Webhook,
  createdUser: Option[User],
  updatedUser: Option[User]
)

@Singleton
class WebhookJsonFactory @Inject()(
    userRepository: UserRepository
) {

  def create(webhook: Webhook)(implicit io: IOContext, ec: ExecutionContext): Future[WebhookJson] = {
    for {
      // An absent user id gives None without a repository call; the updated-user lookup starts
      // only after this one completes.
      createdUser <- webhook.createdUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
      updatedUser <- webhook.updatedUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
    } yield WebhookJson(webhook, createdUser, updatedUser)
  }

  def create(list: List[Webhook])(implicit io: IOContext, ec: ExecutionContext): Future[List[WebhookJson]] =
    // The combined future fails if any single lookup fails.
    Future.sequence {
      list.map { webhook =>
        create(webhook)
      }
    }
}
