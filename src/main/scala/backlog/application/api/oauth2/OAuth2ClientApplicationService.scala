/*
 * Manages OAuth2 clients for internal API callers. Each operation first passes the API key to
 * userPrivilegeService.internalAPI, then runs in a local IO transaction whose implicit io reaches
 * every repository call. Add and update build an OAuth2Client from the command, leaving two fields
 * as None, and store the command's descriptions with it. Update replaces all stored descriptions
 * and falls back to an add when any step fails with NoSuchElementException.
 */
package backlog.application.api.oauth2

import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

import backlog.application.UserPrivilegeService
import backlog.domain.model.oatuth2.{OAuth2AccessTokenRepository, OAuth2Client, OAuth2ClientDescriptionRepository, OAuth2ClientId, OAuth2ClientRepository}
import backlog.support.{Contexts, IOContextProvider}

@Singleton
class OAuth2ClientApplicationService @Inject() (contexts: Contexts, ioContextProvider: IOContextProvider, userPrivilegeService: UserPrivilegeService, oAuth2ClientRepository: OAuth2ClientRepository, oAuth2ClientDescriptionRepository: OAuth2ClientDescriptionRepository, oAuth2AccessTokenRepository: OAuth2AccessTokenRepository) {
  /**
   * All Future combinators below run on the appOperations context, read from contexts on each use
   * because this is a def.
   */
  private implicit def executionContext: ExecutionContext = contexts.appOperations

  def addClient(command: AddOAuth2ClientCommand)(apiKey: String): Future[OAuth2Client] = userPrivilegeService.internalAPI(apiKey) { ioContextProvider.futureLocalTx { implicit io =>
    val client = OAuth2Client(command.clientId, command.clientType, command.clientSecret, command.grantType, command.redirectUri, command.defaultLang, command.iconUrl, command.disabled, None, command.created, None, command.updated)
    oAuth2ClientRepository.add(client) flatMap { added =>
      // The description adds run through Future.sequence and their results are dropped, so the
      // value is the stored client; a failed description add fails the whole Future.
      Future.sequence(for (description <- command.descriptions) yield oAuth2ClientDescriptionRepository.add(description)).map(_ => added)
    }
  }}

  def updateClient(command: UpdateOAuth2ClientCommand)(apiKey: String): Future[OAuth2Client] = userPrivilegeService.internalAPI(apiKey) { ioContextProvider.futureLocalTx { implicit io =>
    val client = OAuth2Client(command.clientId, command.clientType, command.clientSecret, command.grantType, command.redirectUri, command.defaultLang, command.iconUrl, command.disabled, None, command.created, None, command.updated)
    (for {
      // old is never used; a failed lookup ends the chain before update runs.
      old <- oAuth2ClientRepository.clientOfId(client.id)
      updated <- oAuth2ClientRepository.update(client)
      oldDescriptions <- oAuth2ClientDescriptionRepository.allDescriptionsOfClientId(updated.clientId)
      // Every old description is removed before any new one is added, so a description present in
      // both lists is stored once at the end.
      _ <- Future.sequence(for (description <- oldDescriptions) yield oAuth2ClientDescriptionRepository.remove(description))
      _ <- Future.sequence(for (description <- command.descriptions) yield oAuth2ClientDescriptionRepository.add(description))
    } yield updated) recoverWith {
      // the client doesn't exist yet, so it is added instead
      case _: NoSuchElementException =>
        oAuth2ClientRepository.add(client) flatMap { added =>
          Future.sequence(for (description <- command.descriptions) yield oAuth2ClientDescriptionRepository.add(description)).map(_ => added)
        }
    }
  }}

  def disableClient(clientId: OAuth2ClientId)(apiKey: String): Future[OAuth2Client] = userPrivilegeService.internalAPI(apiKey) { ioContextProvider.futureLocalTx { implicit io =>
    for {
      client <- oAuth2ClientRepository.clientOfId(clientId)
      // Access tokens of the client are removed before the client is marked disabled. The value
      // yielded is the disabled client as stored.
      _ <- oAuth2AccessTokenRepository.removeOfClientId(clientId)
      disabled <- oAuth2ClientRepository.update(client.disable)
    } yield disabled
  }}

}
