/*
 * Runs API-key settings operations for the current user, each wrapped in
 * userPrivilegeService.hasRole() so the body only runs behind that role check. Reads use the
 * read-only IO context, while create and delete use ioContextProvider.get(). Create builds a key
 * with a random id, validates it and adds it only if validation passes. Delete only removes a key
 * when it belongs to the caller.
 */
package backlog.application.web.user

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.domain.model.error.ValidationException
import backlog.domain.model.space.{ ApiKey, ApiKeyId, ApiKeyRepository, ApiKeyValidator }
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Future

@Singleton
class ApiKeyApplicationService @Inject() (
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  editApiSettingsContentsFactory: EditApiSettingsContentsFactory,
  apiKeyRepository: ApiKeyRepository
) {

  import contexts.appOperations

  def viewEditApiSettings()(implicit ctx: UserContext): Future[EditApiSettingsContents] = userPrivilegeService.hasRole() {
    // Declared implicit so that create() picks up the read-only IO context without it being passed
    // by hand.
    implicit val io = ioContextProvider.readOnly
    editApiSettingsContentsFactory.create()
  }

  def apiKeys()(implicit ctx: UserContext): Future[List[ApiKey]] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.readOnly
    apiKeyRepository.allApiKeysOfUser(ctx.user.id)(io)
  }

  def create(command: CreateApiKeyCommand)(implicit ctx: UserContext): Future[ApiKey] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.get()
    val newApiKey = ApiKey.create(ApiKeyId.random(), ctx.user.id, 0, command.memo)
    // A Left from validation becomes a failed Future carrying ValidationException, so nothing is
    // added.
    ApiKeyValidator.validate(newApiKey)(io, appOperations).flatMap {
      case Right(_)     => apiKeyRepository.add(newApiKey)(io)
      case Left(errors) => Future.failed(new ValidationException(errors))
    }
  }

  def delete(apiKeyId: ApiKeyId)(implicit ctx: UserContext): Future[Unit] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.get()
    apiKeyRepository.optApiKeyOfId(apiKeyId)(io).flatMap {
      // A missing key or one owned by another user still completes successfully, with nothing
      // removed.
      case Some(apiKey) if apiKey.userId == ctx.user.id => apiKeyRepository.remove(apiKey.apiKey)(io)
      case _ => Future.successful(())
    }
  }
}
