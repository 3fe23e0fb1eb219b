/*
 * Exposes read, add, update and delete operations for a project's webhooks, each run inside
 * isMemberOfProjectIdOrKey with the admin role and projectLeader = true, whose block receives the
 * resolved project. Reads use the readOnly IO context and writes use get. Writes go from the
 * project or the stored webhook through WebhookValidator to WebhookRepository. Every result is
 * turned into JSON by WebhookJsonFactory. A failed validation becomes a failed Future carrying
 * ValidationException, so nothing is stored.
 */
package backlog.application.api.webhook

import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future
import backlog.application.UserPrivilegeService
import backlog.domain.model.error.ValidationException
import backlog.domain.model.space.Role
import backlog.domain.model.UserContext
import backlog.domain.model.webhook.WebhookValidator
import backlog.support.Contexts
import backlog.support.IOContextProvider

@Singleton
class WebhookApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    webhookRepository: backlog.domain.model.webhook.WebhookRepository,
    webhookJsonFactory: WebhookJsonFactory) {

  import ioContextProvider.{ get, readOnly }
  import contexts.appOperations
  import userPrivilegeService._

  /**
   * Looks the webhook up by both the project id and the webhook id, then renders it with the same
   * readOnly context.
   */
  def webhookOfId(projectIdOrKey: String, webhookId: backlog.domain.model.webhook.WebhookId)(implicit ctx: UserContext) =
    isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      val io = readOnly
      for {
        webhook <- webhookRepository.webhookOfId(project.id, webhookId)(io)
        json <- webhookJsonFactory.create(webhook)(io, appOperations)
      } yield json
    }

  def allWebhooksOfProject(projectIdOrKey: String)(implicit ctx: UserContext) =
    isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      val io = readOnly
      for {
        list <- webhookRepository.allWebhookOfProject(project.id)(io)
        jsonList <- webhookJsonFactory.create(list)(io, appOperations)
      } yield jsonList
    }

  /**
   * Builds the new webhook through the project after dropping repeated events, so events 1, 1, 2
   * become 1, 2.
   */
  def addWebhook(projectIdOrKey: String, command: AddWebhookCommand)(implicit ctx: UserContext) =
    isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      val io = get
      val webhook = project.addWebhook(command.name, command.description, command.hookUrl,
        command.allEvent, command.events.distinct, ctx.user.id)
      for {
        validated <- WebhookValidator.validate(webhook)(io, appOperations)
        // Only a Right result reaches the repository; a Left's error list is wrapped in
        // ValidationException and ends the chain.
        added <- validated match {
          case Right(a)  => webhookRepository.add(a)(io)
          case Left(es) => Future.failed(new ValidationException(es))
        }
        json <- webhookJsonFactory.create(added)(io, appOperations)
      } yield json
    }

  def updateWebhook(projectIdOrKey: String, webhookId: backlog.domain.model.webhook.WebhookId, command: UpdateWebhookCommand)(implicit ctx: UserContext) =
    isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      val io = get
      // Applies distinct inside command.events so that duplicates collapse before the update, as
      // in addWebhook.
      val events = command.events.map(_.distinct)
      for {
        webhook <- webhookRepository.webhookOfId(project.id, webhookId)(io)
        // The stored webhook is changed by update and validated before it is written back.
        validated <- WebhookValidator.validate(webhook.update(
          command.name, command.description, command.hookUrl, command.allEvent, events, ctx.user.id)
        )(io, appOperations)
        updated <- validated match {
          case Right(a)  => webhookRepository.update(a)(io)
          case Left(es) => Future.failed(new ValidationException(es))
        }
        json <- webhookJsonFactory.create(updated)(io, appOperations)
      } yield json
    }

  def deleteWebhook(projectIdOrKey: String, webhookId: backlog.domain.model.webhook.WebhookId)(implicit ctx: UserContext) =
    isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      val io = get
      for {
        webhook <- webhookRepository.webhookOfId(project.id, webhookId)(io)
        // The webhook fetched before removal is the one rendered, so the response describes the
        // deleted webhook.
        _ <- webhookRepository.remove(webhook.id)(io)
        json <- webhookJsonFactory.create(webhook)(io, appOperations)
      } yield json
    }

}
