/*
 * Builds the routes for signing in with an external account, for linking that account in a user's
 * settings, and for the synchronisation calls guarded by an internal API key. Public routes build
 * their own SpaceContext through spaceContext, which still works when no user is signed in. Page
 * routes receive a context as their second argument. Every outcome is wrapped by named, so the
 * client reads its kind from the simple class name. A successful login, connect or switch goes
 * through withSession, which also sets the session cookie.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.application.api.space.SpaceApplicationService
import backlog.application.web.login.{ Login, LoginApplicationService, NulabAccountAuthenticateCallbackCommand, SuccessSwitch,
  NulabAccountApplicationService => AccountLogin }
import backlog.application.web.nulabaccount.{ NulabAccountGroupService, NulabAccountSpaceService, UpdateNulabAccountCommand,
  NulabAccountApplicationService => AccountSync }
import backlog.application.web.user.{ ConfirmNulabAccountCommand, NulabAccountApplicationService => AccountSettings }
import backlog.domain.model.{ BacklogMessages, SpaceContext }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.licence.Licence
import backlog.domain.model.space.{ Space, User }
import backlog.support.Contexts

import scala.concurrent.Future

/** The SpaceContext of a request that may come without a signed-in user. */
case class DefaultSpaceContext(space: Space, licence: Licence, baseUrl: String, configuration: BacklogConfiguration,
                               messages: BacklogMessages, loginUser: Option[User]) extends SpaceContext

/**
 * Signing in with an external account, a user's link settings, and the synchronisation that the
 * external account service calls with the internal API key of the settings.
 */
@Singleton
class AccountRoutes @Inject() (
    contexts: Contexts,
    configuration: BacklogConfiguration,
    messages: BacklogMessages,
    signIn: SignIn,
    spaceApplicationService: SpaceApplicationService,
    userPrivilegeService: UserPrivilegeService,
    loginApplicationService: LoginApplicationService,
    accountLogin: AccountLogin,
    accountSettings: AccountSettings,
    accountSync: AccountSync,
    groupSync: NulabAccountGroupService,
    spaceSync: NulabAccountSpaceService
) {
  import Route._
  import contexts.appOperations

  /**
   * The external account id comes from the "account" parameter, which is read with required; the
   * connect, switch and settings routes all share it.
   */
  private def nulabId(request: Request) = request.required("account")

  /**
   * An absent or unreadable "synchronize" counts as false; both confirm routes read it.
   */
  private def synchronize(request: Request) = request.bool("synchronize").getOrElse(false)

  /** The contents under the name of their kind, which tells the outcomes apart. */
  private def named(contents: Any) = Map("kind" -> contents.getClass.getSimpleName.stripSuffix("$"), "contents" -> contents)

  /**
   * The response has status 200 and the named contents, and it sets the session id under
   * SignIn.SessionCookie. Path=/ makes every path of the site send the cookie back, and HttpOnly
   * keeps it away from page scripts.
   */
  private def withSession(session: Session, contents: Any) =
    Response(200, named(contents), List("Set-Cookie" -> s"${ SignIn.SessionCookie }=${ session.id }; Path=/; HttpOnly"))

  /** The served space, with the user of the page session, if any. */
  private def spaceContext(request: Request): Future[SpaceContext] =
    for {
      space   <- signIn.space()
      licence <- spaceApplicationService.getLicence(space.id)
      // Option(_) turns a null user into None as well.
      user    <- signIn.sessionUser(request).map(Option(_)).recover { case _: NotSignedInException | _: NoSuchElementException => None }
    } yield DefaultSpaceContext(space, licence, configuration.source.getString("backlog.baseUrl", "http://127.0.0.1:8080"), configuration,
      messages, user)

  /** An empty internal API key refuses all. */
  private def internal(request: Request)(run: SpaceContext => Future[Any]): Future[Any] =
    // A missing or empty internalAPIKey fails at once with UnauthorizedOperationException and
    // builds no context. Otherwise the key goes to userPrivilegeService.internalAPI around a
    // context built from the request with its session set to None, so no browser session sent with
    // the call becomes the context's user. The route's action then runs with that context.
    request.param("internalAPIKey").filter(_.nonEmpty).fold(Future.failed[Any](UnauthorizedOperationException(""))) { key =>
      userPrivilegeService.internalAPI(key)(spaceContext(request.copy(session = None)).flatMap(run))
    }

  /**
   * Public routes take only the request; page routes also get a context.
   */
  val all: List[Route] = List(
    // signing in with an external account
    public("GET", "/login/account") { request =>
      // The optional "url" parameter is passed on as an Option.
      spaceContext(request).flatMap(accountLogin.nulabAccountAuthentication(request.param("url"))(_)).map(named)
    },
    public("GET", "/login/account/callback") { request =>
      // The callback command gets every request field. Only a Login result opens a session and
      // sets its cookie; any other outcome is returned named, with no cookie.
      spaceContext(request).flatMap(accountLogin.authenticateCallback(NulabAccountAuthenticateCallbackCommand(request.fields))(_)).map {
        case login: Login => withSession(signIn.openSession(login.user), login)
        case other        => named(other)
      }
    },
    public("GET", "/login/account/connect") { request =>
      spaceContext(request).flatMap(accountLogin.viewConnectNulabAccountWithLogin(nulabId(request))(_)).map(named)
    },
    // connects the account to the user of a local login, who is signed in
    public("POST", "/login/account/connect") { request =>
      // The steps run in sequence, so a failed login opens no session. Missing userId or password
      // become empty strings. A NoSuchElementException from login is turned into
      // NotSignedInException.
      for {
        space     <- signIn.space()
        (user, _) <- loginApplicationService.login(request.param("userId").getOrElse(""), request.param("password").getOrElse(""), space)
                       .recoverWith { case _: NoSuchElementException => Future.failed(new NotSignedInException) }
        // This is a plain binding, run only after the login succeeded; the same session is used
        // for the context and for the cookie in the response.
        session   = signIn.openSession(user)
        // The request is copied with the new session, so confirm runs as the user who has just
        // signed in.
        ctx       <- signIn.contextOf(user, request.copy(session = Some(session)))
        contents  <- accountSettings.confirm(ConfirmNulabAccountCommand(nulabId(request), synchronize(request)))(ctx)
      } yield withSession(session, contents)
    },
    page("GET", "/login/account/switch") { (request, ctx) => accountLogin.viewSwitchUser(nulabId(request))(ctx).map(named) },
    page("POST", "/login/account/switch") { (request, ctx) =>
      // On a SuccessSwitch, the request's current session, if there is one, is closed before a
      // session for the switched-to user is opened and sent as the cookie. Other outcomes keep the
      // current session.
      accountLogin.switchUser(nulabId(request))(ctx).map {
        case switched: SuccessSwitch =>
          request.session.foreach(signIn.closeSession)
          withSession(signIn.openSession(switched.user), switched)
        case other => named(other)
      }
    },
    // a user's link to an external account
    page("GET", "/settings/account") { (_, ctx) => accountSettings.viewEdit(None, None)(ctx).map(named) },
    page("POST", "/settings/account/connect") { (request, ctx) => accountSettings.connect(request.param("url"))(ctx).map(named) },
    page("GET", "/settings/account/confirm") { (request, ctx) => accountSettings.viewConfirm(nulabId(request))(ctx).map(named) },
    page("POST", "/settings/account/confirm") { (request, ctx) =>
      // This builds the same command as the sign-in connect route, but runs it as the user already
      // signed in on the page.
      accountSettings.confirm(ConfirmNulabAccountCommand(nulabId(request), synchronize(request)))(ctx).map(named)
    },
    page("GET", "/settings/account/connected") { (request, ctx) =>
      accountSettings.viewAlreadyConnectedAnotherNulabAccount(nulabId(request))(ctx).map(named)
    },
    page("POST", "/settings/account/disconnect") { (_, ctx) => accountSettings.disconnect()(ctx).map(named) },
    // synchronisation called by the external account service
    public("PUT", "/account/sync/accounts/([^/]+)") { request =>
      // Each field stays an Option exactly as sent, so absent fields reach the service as None.
      val command = UpdateNulabAccountCommand(request.param("uniqueId"), request.param("mailAddress"), request.param("name"),
        request.bool("acceptedInvitation"))
      // path.head is the account capture of the path. The result is mapped to Unit, so the caller
      // sees only success or failure.
      internal(request)(accountSync.updateNulabAccount(request.path.head, command)(_).map(_ => ()))
    },
    public("DELETE", "/account/sync/accounts/([^/]+)") { request => internal(request)(accountSync.deleteNulabAccount(request.path.head)(_)) },
    public("POST", "/account/sync/accounts/([^/]+)/oauth2/reset") { request =>
      // The reset result is likewise dropped after success.
      internal(request)(accountSync.resetOAuth2Authorizations(request.path.head)(_).map(_ => ()))
    },
    public("PUT", "/account/sync/spaces/([^/]+)/groups/([^/]+)") { request =>
      // path.head is the space capture and path(1) the group capture.
      internal(request)(groupSync.update(request.path.head, request.path(1))(_))
    },
    public("DELETE", "/account/sync/spaces/([^/]+)/groups/([^/]+)") { request =>
      internal(request)(groupSync.delete(request.path.head, request.path(1))(_))
    },
    public("POST", "/account/sync/spaces/([^/]+)") { request => internal(request)(spaceSync.update(request.path.head)(_)) }
  )
}
