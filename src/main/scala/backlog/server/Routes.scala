/*
 * Defines the route model and the main route table. A Route pairs an access level, a method and a
 * path regex with a handler that reads path groups from the request. The helpers api, page and
 * public build routes, and api puts /api/v2 in front of its pattern. Routes lists the sign-in, API
 * settings, space and user routes, then appends every other routes class's list, and find scans
 * that combined list in order for the first route whose method and whole path match. The login
 * route opens a session, records the login and sets the session and auto-login cookies.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.api.space._
import backlog.application.web.login._
import backlog.application.web.user.{ ApiKeyApplicationService, CreateApiKeyCommand }
import backlog.domain.model.UserContext
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.space.{ ApiKeyId, Role, UserId }
import backlog.support.Contexts

import scala.concurrent.Future

/**
 * The level of sign-in a route requires; the three cases are in the companion object.
 */
sealed trait Access

object Access {
  /** Anyone. */
  case object Public extends Access
  /** A user signed in with an API key or HTTP Basic. */
  case object Api extends Access
  /** A user signed in to a page session. */
  case object Page extends Access
}

/** One route: a method and a path pattern, whose groups the handler reads from Request.path. */
case class Route(access: Access, method: String, pattern: String, run: (Request, UserContext) => Future[Any]) {
  /**
   * Compiled once per route and reused by find for every request.
   */
  val regex = pattern.r
}

object Route {
  def api(method: String, pattern: String)(run: (Request, UserContext) => Future[Any]) =
    // Every API pattern gets the /api/v2 prefix here, so the routes classes write patterns without
    // it.
    Route(Access.Api, method, "/api/v2" + pattern, run)

  def page(method: String, pattern: String)(run: (Request, UserContext) => Future[Any]) =
    Route(Access.Page, method, pattern, run)

  def public(method: String, pattern: String)(run: Request => Future[Any]) =
    // Public handlers take only the request; the user context passed in is dropped.
    Route(Access.Public, method, pattern, (request, _) => run(request))
}

/**
 * The HTTP routes: the API under /api/v2 and the pages, each calling one application service method.
 */
@Singleton
class Routes @Inject() (
    contexts: Contexts,
    signIn: SignIn,
    loginApplicationService: LoginApplicationService,
    loginContentsFactory: LoginContentsFactory,
    apiKeyApplicationService: ApiKeyApplicationService,
    spaceApplicationService: SpaceApplicationService,
    userApplicationService: UserApplicationService,
    projectRoutes: ProjectRoutes,
    groupRoutes: GroupRoutes,
    issueRoutes: IssueRoutes,
    wikiRoutes: WikiRoutes,
    sharedFileRoutes: SharedFileRoutes,
    gitRoutes: GitRoutes,
    spacePageRoutes: SpacePageRoutes,
    oauth2Routes: OAuth2Routes,
    webhookRoutes: WebhookRoutes,
    issuePageRoutes: IssuePageRoutes,
    homeRoutes: HomeRoutes,
    accountRoutes: AccountRoutes
) {
  import contexts.appOperations

  import Route._

  /**
   * The user id is the first path group; toInt assumes the pattern limited it to digits.
   */
  private def userId(request: Request) = UserId(request.path.head.toInt)

  /**
   * The default -1 leaves out Max-Age, making a session cookie. cookie("s", "", 0) gives s=;
   * Path=/; HttpOnly; Max-Age=0, which the logout route uses to expire cookies.
   */
  private def cookie(name: String, value: String, maxAge: Int = -1) =
    "Set-Cookie" -> (s"$name=$value; Path=/; HttpOnly" + (if (maxAge >= 0) s"; Max-Age=$maxAge" else ""))

  val all: List[Route] = List(
    // sign-in pages
    public("GET", "/login") { _ =>
      loginContentsFactory.create(LoginForm(), None)
    },
    public("POST", "/login") { request =>
      // Missing fields default to empty strings and false, and the page to return to defaults to
      // dashboard.
      val form = LoginForm(
        userId = request.param("userId").getOrElse(""),
        password = request.param("password").getOrElse(""),
        autoLogin = request.bool("autoLogin").getOrElse(false),
        url = request.param("url").getOrElse("dashboard"),
        clientTimezoneOffset = request.param("clientTimezoneOffset").getOrElse("")
      )
      signIn.space().flatMap { space =>
        loginApplicationService.login(form.userId, form.password, space).flatMap {
          case (user, firstLogin) =>
            // The new session is put into a copy of the request so that contextOf builds the
            // context for the user who just signed in.
            val session = signIn.openSession(user)
            val signedIn = request.copy(session = Some(session))
            for {
              ctx <- signIn.contextOf(user, signedIn)
              _   <- loginApplicationService.addLoginHistory(loginHistoryCommand(request, form))(ctx)
              // An auto-login record is stored only when asked for. It is keyed by the same
              // session id that goes into the auto-login cookie for 30 days (2,592,000 seconds).
              _   <- if (form.autoLogin) loginApplicationService.addAutoLoginUser(session.id)(ctx) else Future.successful(())
            } yield Response(200, Map("user" -> user, "firstLogin" -> firstLogin, "url" -> form.url),
              cookie(SignIn.SessionCookie, session.id) :: (if (form.autoLogin) List(cookie(SignIn.AutoLoginCookie, session.id, 60 * 60 * 24 * 30)) else Nil))
        }.recoverWith {
          // A NoSuchElementException from the login or any later step re-renders the form as
          // anonymous with the password cleared and status 401. Other failures propagate.
          case _: NoSuchElementException =>
            loginContentsFactory.loginFailed(form.copy(password = ""))(signIn.anonymous, appOperations).map(Response(401, _))
        }
      }
    },
    page("POST", "/logout") { (request, ctx) =>
      // Closes the session if there is one. The auto-login record is deleted only when its cookie
      // is sent, and both cookies are then expired with Max-Age 0.
      request.session.foreach(signIn.closeSession)
      request.cookies.get(SignIn.AutoLoginCookie).fold(Future.successful(()))(loginApplicationService.deleteAutoLoginUser(_)(ctx)).map { _ =>
        Response(204, (), List(cookie(SignIn.SessionCookie, "", 0), cookie(SignIn.AutoLoginCookie, "", 0)))
      }
    },
    // API settings pages
    page("GET", "/settings/api") { (_, ctx) => apiKeyApplicationService.viewEditApiSettings()(ctx) },
    page("GET", "/settings/api/keys") { (_, ctx) => apiKeyApplicationService.apiKeys()(ctx) },
    page("POST", "/settings/api/keys") { (request, ctx) =>
      apiKeyApplicationService.create(CreateApiKeyCommand(request.param("memo").getOrElse("")))(ctx)
    },
    page("DELETE", "/settings/api/keys/([^/]+)") { (request, ctx) =>
      apiKeyApplicationService.delete(ApiKeyId(request.path.head))(ctx)
    },
    // space
    api("GET", "/space") { (_, ctx) => spaceApplicationService.spaceOfKey(ctx.space.spaceKey) },
    api("GET", "/space/image") { (_, ctx) => spaceApplicationService.spaceLogo()(ctx) },
    api("GET", "/space/licence") { (_, ctx) => spaceApplicationService.getLicence(ctx.space.id) },
    api("GET", "/space/licence/status") { (_, ctx) =>
      // The licence status is sent as its toString, wrapped in a status field.
      spaceApplicationService.licenceStatusOfSpace(ctx.space.id).map(status => Map("status" -> status.toString))
    },
    api("GET", "/space/notification") { (_, ctx) => spaceApplicationService.spaceNotification()(ctx) },
    api("PUT", "/space/notification") { (request, ctx) =>
      spaceApplicationService.updateSpaceNotification(UpdateSpaceNotificationCommand(request.required("content")))(ctx)
    },
    api("PATCH", "/space") { (request, ctx) =>
      // Only the fields sent are changed. A textFormattingRule key that fromKey does not know
      // becomes None, the same as not sending it.
      spaceApplicationService.updateSpaceSettings(
        UpdateSpaceSettingsCommand(
          name = request.param("name"),
          ownerId = request.param("ownerId").map(id => UserId(id.toInt)),
          img = request.bool("img"),
          useNulabAccount = request.bool("useNulabAccount"),
          textFormattingRule = request.param("textFormattingRule").flatMap(TextFormattingRule.fromKey)
        ))(ctx)
    },
    // users
    api("GET", "/users") { (request, ctx) => userApplicationService.allUsers(request.bool("enabled"))(ctx) },
    api("GET", "/users/related") { (_, ctx) => userApplicationService.relatedUsers()(ctx) },
    api("GET", "/users/(\\d+)") { (request, ctx) => userApplicationService.userOfId(userId(request), request.bool("enabled"))(ctx) },
    api("GET", "/users/(\\d+)/profile") { (request, ctx) => userApplicationService.profileOfUser(userId(request))(ctx) },
    api("GET", "/users/(\\d+)/icon") { (request, ctx) => userApplicationService.icon(userId(request))(ctx) },
    api("POST", "/users") { (request, ctx) =>
      // roleType must be a number for Role, and sendMail defaults to false.
      userApplicationService.addUser(
        AddUserCommand(request.required("userId"), request.required("password"), request.required("name"),
          request.required("mailAddress"), Role(request.required("roleType").toInt)),
        sendMail = request.bool("sendMail").getOrElse(false)
      )(ctx)
    },
    api("PATCH", "/users/(\\d+)") { (request, ctx) =>
      // All fields are optional, with roleType converted to a Role only when sent.
      userApplicationService.updateUser(
        userId(request),
        UpdateUserCommand(request.param("password"), request.param("name"), request.param("mailAddress"),
          request.param("roleType").map(r => Role(r.toInt)))
      )(ctx)
    },
    api("DELETE", "/users/(\\d+)") { (request, ctx) => userApplicationService.deleteUser(userId(request))(ctx) }
  ) ++ projectRoutes.all ++ groupRoutes.all ++ issueRoutes.all ++ wikiRoutes.all ++ sharedFileRoutes.all ++ gitRoutes.all ++ spacePageRoutes.all ++ oauth2Routes.all ++ webhookRoutes.all ++ issuePageRoutes.all ++ homeRoutes.all ++ accountRoutes.all

  private def loginHistoryCommand(request: Request, form: LoginForm) = {
    // Records the addresses, ports and headers of the login request. Host names and addresses are
    // wrapped in Option, so a null becomes None.
    val exchange = request.exchange
    AddLoginHistoryCommand(
      locale = request.header("Accept-Language").map(_.split(",").head.trim),
      localName = Option(exchange.getLocalAddress.getHostName),
      localAddr = Option(exchange.getLocalAddress.getAddress.getHostAddress),
      localPort = Some(exchange.getLocalAddress.getPort),
      remoteHost = Option(exchange.getRemoteAddress.getHostString),
      remoteAddr = Option(exchange.getRemoteAddress.getAddress.getHostAddress),
      remotePort = Some(exchange.getRemoteAddress.getPort),
      userAgent = request.header("User-Agent"),
      acceptLanguage = request.header("Accept-Language"),
      acceptEncoding = request.header("Accept-Encoding"),
      acceptCharset = request.header("Accept-Charset"),
      clientTimezoneOffset = scala.util.Try(form.clientTimezoneOffset.toLong).toOption
    )
  }

  /** The route whose method and whole path match, with the path's groups. */
  def find(method: String, path: String): Option[(Route, List[String])] =
    // Filters on the method first, then tries each regex lazily, stopping at the first one that
    // matches the whole path. GET /api/v2/users/12 yields the user route with List("12"), and a
    // path with no match gives None.
    all.iterator.filter(_.method == method).map(r => r -> r.regex.unapplySeq(path)).collectFirst {
      case (route, Some(groups)) => route -> groups
    }
}
