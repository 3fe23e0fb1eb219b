/*
 * Updates, deletes or resets the OAuth2 grants of the Nulab account with a given nulab ID in the
 * current space, each call running as one local transaction through
 * ioContextProvider.futureLocalTx. Each method finds the account or its user, passes the changes
 * to the domain services or repositories, and turns a NoSuchElementException into a successful
 * Future, so an unknown nulab ID does nothing instead of failing.
 */
package backlog.application.web.nulabaccount

import javax.inject.{Inject, Singleton}
import backlog.domain.model.SpaceContext
import backlog.domain.model.nulabaccount.{NulabAccountRepository, NulabAccountService}
import backlog.domain.model.oatuth2.{OAuth2AccessTokenRepository, OAuth2AuthorizationCodeRepository}
import backlog.domain.model.space.{UserRepository, UserService}
import backlog.support.{IOContextProvider, Contexts}
import scala.concurrent.Future
import scalaz.std.scalaFuture._

@Singleton
class NulabAccountApplicationService @Inject()(contexts: Contexts,
                                               ioContextProvider: IOContextProvider,
                                               nulabAccountRepository: NulabAccountRepository,
                                               nulabAccountService: NulabAccountService,
                                               userRepository: UserRepository,
                                               userService: UserService,
                                               oauth2AccessTokenRepository: OAuth2AccessTokenRepository,
                                               oauth2AuthorizationCodeRepository: OAuth2AuthorizationCodeRepository) {
  import contexts.appOperations

  /**
   * The recovery wraps the whole chain, so a NoSuchElementException raised by the service update
   * is swallowed just like a missing account.
   */
  def updateNulabAccount(nulabId: String, command: UpdateNulabAccountCommand)(implicit ctx: SpaceContext): Future[_] =
    ioContextProvider.futureLocalTx { implicit io =>
      nulabAccountRepository.accountOfNulabId(ctx.space.id, nulabId).flatMap { nulabAccount =>
        // The image is always set to None here, while the other fields are copied from the
        // command.
        val updated = nulabAccount.update(
          uniqueId           = command.uniqueId,
          mailAddress        = command.mailAddress,
          name               = command.name,
          image              = None,
          acceptedInvitation = command.acceptedInvitation
        )
        nulabAccountService.updateNulabAccount(updated)
      }.recoverWith { case e: NoSuchElementException =>
        Future.successful(())
      }
    }

  def deleteNulabAccount(nulabId: String)(implicit ctx: SpaceContext): Future[Unit] =
    ioContextProvider.futureLocalTx { implicit io =>
      userRepository.userOfNulabId(nulabId, ctx.space.id).flatMap { user =>
        // A user with no linked account throws inside flatMap, which fails the Future and reaches
        // the recovery below, the same as an unknown nulab ID.
        val nulabAccount = user.nulabAccount.getOrElse(
          throw new NoSuchElementException(s"No such nulab account. (nulabId:${nulabId}, spaceId:${ctx.space.id})")
        )
        // Without the integration the filter fails; the recovery below turns that into success
        for {
          // The account is deleted before the licence is checked, so without the integration the
          // account is removed but the user is kept.
          _ <- nulabAccountService.deleteNulabAccount(nulabAccount)
          if ctx.licence.nulabAppsIntegration
          _ <- userService.deleteUser(ctx.space, user, ctx.licence, None)
        } yield ()
      }.recoverWith { case e: NoSuchElementException =>
        Future.successful(())
      }
    }

  /**
   * Access tokens are removed before authorization codes, and each step starts only after the
   * previous Future succeeds; any failure other than NoSuchElementException stops the chain and
   * fails the result.
   */
  def resetOAuth2Authorizations(nulabId: String)(implicit ctx: SpaceContext): Future[_] =
    ioContextProvider.futureLocalTx { implicit io =>
      (for {
        nulabAccount <- nulabAccountRepository.accountOfNulabId(ctx.space.id, nulabId)
        _            <- oauth2AccessTokenRepository.removeByUserId(nulabAccount.userId)
        _            <- oauth2AuthorizationCodeRepository.removeByUserId(nulabAccount.userId)
      } yield Future.successful(())).recoverWith { case e: NoSuchElementException =>
        Future.successful(())
      }
    }

}
