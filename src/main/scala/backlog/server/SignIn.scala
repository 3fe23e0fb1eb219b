/*
 * Works out who a request is and what it may see. Page requests carry a SESSION cookie whose id is
 * looked up in an in-memory map that openSession fills and closeSession empties. API requests sign
 * in by apiKey=, a bearer token or an Authorization header, each checked against the served space.
 * Whichever way the user is found, contextOf then loads the space, its licence, the caller's
 * project leader role and user settings into a UserContext. The space is read afresh from the
 * configured key on every call, with nothing cached.
 */
package backlog.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.{ Inject, Singleton }

import backlog.application.api.auth.AuthenticateApplicationService
import backlog.application.api.oauth2.OAuth2ApplicationService
import backlog.application.api.space.SpaceApplicationService
import backlog.domain.model.{ BacklogContext, BacklogMessages, UserContext }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.licence.LicenceStatus
import backlog.domain.model.space._
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Future

/**
 * Who a request is: the served space, the page sessions, and the UserContext of a signed-in user.
 */
@Singleton
class SignIn @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    messages: BacklogMessages,
    authenticateApplicationService: AuthenticateApplicationService,
    spaceApplicationService: SpaceApplicationService,
    userRepository: UserRepository,
    userSettingRepository: UserSettingRepository,
    oauth2ApplicationService: OAuth2ApplicationService
) {
  import contexts.appOperations

  /**
   * Session id to Session, shared by every request thread; a concurrent map lets session lookups
   * run alongside openSession and closeSession without locking.
   */
  private val sessions = new ConcurrentHashMap[String, Session]()

  /**
   * Context with only configuration and messages, for work that has no signed-in user.
   */
  val anonymous: BacklogContext = new BacklogContext {
    val configuration: BacklogConfiguration = SignIn.this.configuration
    val messages: BacklogMessages           = SignIn.this.messages
  }

  def session(request: Request): Option[Session] =
    // Option(...) turns the map's null for an unknown or closed id into None, so a stale cookie
    // reads as no session at all.
    request.cookies.get(SignIn.SessionCookie).flatMap(id => Option(sessions.get(id)))

  /**
   * The key comes from space.key, falling back to MYSPACE.
   */
  def space(): Future[Space] = spaceApplicationService.spaceOfKey(configuration.source.getString("space.key", "MYSPACE"))

  def openSession(user: User): Session = {
    // The id is a random UUID; it is the value that session later reads back from the SESSION
    // cookie.
    val session = Session(UUID.randomUUID().toString, user.id)
    sessions.put(session.id, session)
    session
  }

  def closeSession(session: Session): Unit = sessions.remove(session.id)

  /** The context of a user in the served space, with its licence and project leader role; refused while the licence is not active. */
  def contextOf(user: User, request: Request): Future[UserContext] =
    for {
      space   <- space()
      status  <- spaceApplicationService.licenceStatusOfSpace(space.id)
      // The check sits before the licence, role and setting steps, so an inactive licence fails
      // the future before they are loaded; the throw inside the for becomes a failed Future.
      _        = if (status != LicenceStatus.Active) throw UnauthorizedOperationException(messages("err.licence.notActive", status))
      licence <- spaceApplicationService.getLicence(space.id)
      leader  <- authenticateApplicationService.hasProjectLeaderRole(user)
      // The session's values and the cookies are copied into the context; a request without a
      // session gives an empty map.
      setting <- userSettingRepository.userSettingOfUserId(user.id)(ioContextProvider.readOnly())
    } yield DefaultUserContext(user, setting, configuration.source.getString("backlog.baseUrl", "http://127.0.0.1:8080"), space, licence,
      configuration, messages, leader,
      request.session.map(_.values).getOrElse(Map.empty), request.cookies)

  /** API calls sign in with apiKey= or HTTP Basic, from an address the space allows. */
  def apiUser(request: Request): Future[User] =
    for {
      space <- space()
      // apiKey= wins over any Authorization header; with neither, the call fails with
      // NotSignedInException.
      user <- (request.param("apiKey") match {
        case Some(key) => authenticateApplicationService.findUserByApiKey(space.id, ApiKeyId(key))
        case None =>
          request.header("Authorization").fold(Future.failed[User](new NotSignedInException)) {
            // "Bearer " is 7 characters, so drop(7) leaves the token itself; any other header
            // value goes whole to authBasic.
            case bearer if bearer.startsWith("Bearer ") => bearerUser(space.id, bearer.drop(7))
            case basic                                  => authenticateApplicationService.authBasic(space.id, basic)
          }
      }).recoverWith { case _: NoSuchElementException => Future.failed(new NotSignedInException) }
      // The address check runs only after the user is found; a refused address fails with an empty
      // message, answered 403.
      allowed <- authenticateApplicationService.validateRemoteAddress(space.id, request.exchange.getRemoteAddress.getAddress)
    } yield if (allowed) user else throw UnauthorizedOperationException("")

  /** The user of an OAuth2 access token that has not expired. */
  private def bearerUser(spaceId: SpaceId, token: String): Future[User] =
    for {
      // The if guard on a Future fails it with NoSuchElementException for an expired token, which
      // apiUser turns into not signed in.
      accessToken <- oauth2ApplicationService.findAccessToken(token) if !accessToken.isExpired
      authInfo    <- oauth2ApplicationService.findAuthInfoByAccessToken(spaceId, accessToken)
    } yield authInfo.user.user

  def sessionUser(request: Request): Future[User] =
    // Only the session found from the cookie counts; the user is then read within the served
    // space.
    request.session.fold(Future.failed[User](new NotSignedInException)) { session =>
      space().flatMap(s => userRepository.userOfId(session.userId, s.id, FlagQuery.True)(ioContextProvider.readOnly()))
    }

}

object SignIn {
  /**
   * Cookie name whose value session looks up in the sessions map.
   */
  val SessionCookie   = "SESSION"
  val AutoLoginCookie = "AUTOLOGIN"
}
