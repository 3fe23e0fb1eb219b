/*
 * Handles login-related writes: it checks a password against the user's bcrypt hash and stamps the
 * login time, records request details as login history, and stores or removes auto-login entries.
 * Each method gets a fresh IO context from the provider and passes it implicitly to its repository
 * calls, returning their Future. The history and auto-login methods take the user and space from
 * the implicit UserContext, so callers need one in scope.
 */
package backlog.application.web.login

import backlog.domain.model.UserContext
import backlog.domain.model.space._
import backlog.support.{Contexts, IOContextProvider}
import javax.inject.{Inject, Singleton}
import org.mindrot.jbcrypt.BCrypt

import scala.concurrent.Future

@Singleton
class LoginApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userRepository: UserRepository,
  loginHistoryRepository: LoginHistoryRepository,
  autologinUserRepository: AutologinUserRepository
) {

  import contexts.appOperations

  def login(userId: String, plainTextPassword: String, space: Space): Future[(User, Boolean)] = {
    implicit val io = ioContextProvider.get
    for {
      // The guard uses Future's filter. A user with no stored password, or a mismatched one, fails
      // the Future with NoSuchElementException, and the update never runs.
      hit <- userRepository.userOfUserId(userId, space.id) if hit.password.exists(BCrypt.checkpw(plainTextPassword, _))
      // The flag below reads hit, the record fetched before the update, not the returned user.
      user <- userRepository.update(hit.updateLastLoginTime())
    } yield {
      // first login when the user had no login time before this update
      user -> hit.lastLoginTime.isEmpty
    }
  }

  def addLoginHistory(command: AddLoginHistoryCommand)(implicit ctx: UserContext): Future[LoginHistory] = {
    implicit val io = ioContextProvider.get
    loginHistoryRepository.add(
      LoginHistory
        .userLogin(user = ctx.user,
                   locale = command.locale,
                   localName = command.localName,
                   localAddr = command.localAddr,
                   localPort = command.localPort,
                   remoteHost = command.remoteHost,
                   remoteAddr = command.remoteAddr,
                   remotePort = command.remotePort,
                   userAgent = command.userAgent,
                   acceptLanguage = command.acceptLanguage,
                   acceptEncoding = command.acceptEncoding,
                   acceptCharset = command.acceptCharset,
                   clientTimezoneOffset = command.clientTimezoneOffset))
  }

  /**
   * The session id becomes the entry's id, so deleteAutoLoginUser must be given that same id to
   * remove it. The user is recorded as its own creator.
   */
  def addAutoLoginUser(sessionId: String)(implicit ctx: UserContext): Future[AutoLoginUser] = {
    implicit val io = ioContextProvider.get
    autologinUserRepository.add(
      AutoLoginUser
        .create(id = sessionId, spaceId = ctx.space.id, userId = ctx.user.id, createdUserId = Some(ctx.user.id)))
  }

  def deleteAutoLoginUser(autoLoginUserId: String)(implicit ctx: UserContext): Future[Unit] = {
    implicit val io = ioContextProvider.get
    autologinUserRepository.removeById(AutoLoginUserId(autoLoginUserId))
  }
}
