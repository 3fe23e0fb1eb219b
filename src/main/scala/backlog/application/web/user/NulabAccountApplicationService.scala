/*
 * Serves the web pages for linking a user's own Nulab account: viewing the link state, starting a
 * connection, confirming a link, showing a conflicting link and disconnecting. Each public method
 * first checks the context flag that enables Nulab accounts and returns the factory's disabled
 * contents when it is off. Otherwise it runs its work inside the role check, with an execution
 * context from Contexts. Reads use a read-only IO context, confirm writes inside a local
 * transaction, and disconnect uses a plain IO context. Page contents are built by the injected
 * factories, while the remote service is reached through the API client.
 */
package backlog.application.web.user

import javax.inject.{Inject, Singleton}

import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.nulabaccount._
import backlog.domain.model.space.Role
import backlog.support.{Contexts, IOContext, IOContextProvider}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

@Singleton
class NulabAccountApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  editNulabAccountContentsFactory: EditNulabAccountContentsFactory,
  nulabAccountAPIClient: NulabAccountAPIClient,
  confirmNulabAccountContentsFactory: ConfirmNulabAccountContentsFactory,
  nulabAccountService: NulabAccountService,
  alreadyConnectedAnotherNulabAccountContentsFactory: AlreadyConnectedAnotherNulabAccountContentsFactory,
  disconnectNulabAccountContentsFactory: DisconnectNulabAccountContentsFactory)
    extends LazyLogging {
  def viewEdit(flashMessage: Option[String], flashErrorMessage: Option[String])(
    implicit ctx: UserContext): Future[EditNulabAccountContents] = {

    // The flag is checked before the role check, so a disabled feature never reaches
    // UserPrivilegeService.
    if (!ctx.isEnableNulabAccount) {
      editNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        // Only the page is read here, so a read-only IO context is enough.
        implicit val io   = ioContextProvider.readOnly
        editNulabAccountContentsFactory.create(flashMessage, flashErrorMessage)
      }
    }
  }

  def connect(url: Option[String])(implicit ctx: UserContext): Future[EditNulabAccountContents] = {

    if (!ctx.isEnableNulabAccount) {
      editNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        implicit val io   = ioContextProvider.readOnly

        // The remote service is probed first, so an authentication URL is only built while it
        // answers; otherwise an unavailable message is shown.
        nulabAccountAPIClient.isOk.flatMap {
          case true =>
            // The optional url is forwarded as given, alongside the space and base URL, to build
            // the authentication link.
            editNulabAccountContentsFactory.connect(nulabAccountAPIClient.buildAuthenticationUrl(ctx.space, ctx.baseUrl, url))
          case false =>
            editNulabAccountContentsFactory.cannotAccess(ctx.messages("msg.nulabAccount.unavailable"))
        }
      }
    }
  }

  def viewConfirm(nulabId: String)(implicit ctx: UserContext): Future[ConfirmNulabAccountContents] = {
    if (!ctx.isEnableNulabAccount) {
      confirmNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        implicit val io   = ioContextProvider.readOnly
        confirmNulabAccountContentsFactory.confirm(nulabId)
      }
    }
  }

  def confirm(command: ConfirmNulabAccountCommand)(implicit ctx: UserContext): Future[ConfirmNulabAccountContents] = {
    if (!ctx.isEnableNulabAccount) {
      confirmNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        // Unlike the view methods, this runs in a local transaction because it adds or updates the
        // stored account.
        ioContextProvider.futureLocalTx { implicit io =>
          // The remote data fetched by nulabId drives the save and the success message, which
          // shows its email and name.
          nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(command.nulabId).flatMap { originalData =>
            // A user with a linked account has it updated from the remote data; a user without one
            // gets a new account built from the space id, user id and remote fields.
            val savedNulabAccount: Future[NulabAccount] = ctx.user.nulabAccount match {
              case Some(nulabAccount) =>
                // The synchronize choice is wrapped in Some, so the command always sets it on
                // update.
                nulabAccountService.updateNulabAccount(nulabAccount.updateByOriginalData(originalData, Some(command.synchronize), ctx.user.id))
              case None =>
                val newNulabAccount = NulabAccount.newNulabAccount(
                  ctx.space.id,
                  ctx.user.id,
                  command.synchronize,
                  originalData.nulabId,
                  uniqueId = Some(originalData.uniqueId),
                  email = Some(originalData.email),
                  name = Some(originalData.name)
                )
                nulabAccountService.addNulabAccount(newNulabAccount)
            }
            // The success contents are built only after the write completes. A failed add or
            // update fails the returned future, and no success message is shown.
            for {
              _ <- savedNulabAccount
              contents <- confirmNulabAccountContentsFactory.success(originalData,
                                                                     ctx.messages("msg.nulabAccount.connected", originalData.email, originalData.name))
            } yield {
              contents
            }
          }
        }
      }
    }
  }

  def viewAlreadyConnectedAnotherNulabAccount(nulabId: String)(
    implicit ctx: UserContext): Future[AlreadyConnectedAnotherNulabAccountContents] = {

    if (!ctx.isEnableNulabAccount) {
      alreadyConnectedAnotherNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        implicit val io   = ioContextProvider.readOnly
        alreadyConnectedAnotherNulabAccountContentsFactory.alreadyConnected(nulabId)
      }
    }
  }

  def disconnect()(implicit ctx: UserContext): Future[DisconnectNulabAccountContents] = {

    if (!ctx.isEnableNulabAccount) {
      disconnectNulabAccountContentsFactory.disable

    } else {
      withAuthorizeToEditNulabAccount {
        implicit val ec = contexts.appOperations
        nulabAccountAPIClient.isOk.flatMap {
          case true =>
            ctx.user.nulabAccount match {
              case Some(nulabAccount) =>
                // A plain IO context is used here, not the transaction used by confirm.
                implicit val io: IOContext = ioContextProvider.get

                // The local record is deleted before the remote disconnect is called. If the
                // remote call reports DisconnectFailed, the deletion has already happened and only
                // the failure page and a warning log follow.
                for {
                  _ <- nulabAccountService.deleteNulabAccount(nulabAccount)
                  r <- nulabAccountAPIClient.disconnect(ctx.space, nulabAccount.nulabId).flatMap {
                    case DisconnectSuccess =>
                      disconnectNulabAccountContentsFactory.success
                    case DisconnectFailed(e) =>
                      logger.warn("failed to disconnect", e)
                      disconnectNulabAccountContentsFactory.failed(ctx.messages("msg.nulabAccount.failedToDisonnect"))
                  }
                } yield {
                  r
                }

              // With no linked account there is nothing to delete, so success is returned without
              // calling the remote service.
              case None =>
                disconnectNulabAccountContentsFactory.success
            }

          // When the service does not answer, nothing is deleted and the unavailable message is
          // shown.
          case false =>
            disconnectNulabAccountContentsFactory.failed(ctx.messages("msg.nulabAccount.unavailable"))
        }
      }
    }
  }

  // Any of these roles may manage the link to their own Nulab account
  private def withAuthorizeToEditNulabAccount[A](execution: => Future[A])(implicit ctx: UserContext): Future[A] = {
    // execution is passed by name, so it does not run here; it is handed on to hasRole
    // unevaluated.
    userPrivilegeService
      .hasRole(Seq(Role.Admin, Role.Developer, Role.Reporter, Role.Viewer))(execution)
  }

}
