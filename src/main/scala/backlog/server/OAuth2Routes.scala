/*
 * Serves the OAuth2 token endpoint, the signed-in user's step that issues an authorization code,
 * and three routes that administer clients, all as Route values in all that Routes merges into its
 * table. The token route checks the client with the application service and then dispatches on
 * grant_type. A single recover at the end turns each failure into an OAuth2 error body. The
 * client_credentials and authorization_code grants share issue, which reuses or refreshes a stored
 * token before creating one. The client routes build one add command from the form fields and run
 * only when internalAPIKey is sent and non-empty.
 */
package backlog.server

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.application.api.oauth2._
import backlog.domain.model.error.{ UnauthorizedOperationException, ValidationError, ValidationException }
import backlog.domain.model.oatuth2._
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ Contexts, IOContextProvider }
import scalaoauth2.provider.AccessToken

import scala.concurrent.Future

/**
 * The OAuth2 token endpoint, which runs the grants the service supports, the signed-in user's grant of a code, and the administration of
 * the clients, guarded by the internal API key of the settings.
 */
@Singleton
class OAuth2Routes @Inject() (
    contexts: Contexts,
    signIn: SignIn,
    oauth2ApplicationService: OAuth2ApplicationService,
    oauth2ClientApplicationService: OAuth2ClientApplicationService,
    ioContextProvider: IOContextProvider,
    clientRepository: OAuth2ClientRepository,
    codeRepository: OAuth2AuthorizationCodeRepository
) {
  import contexts.appOperations

  import Route._

  /**
   * Carries the HTTP status and the OAuth2 error code of a refusal through the Future chain to the
   * recover of the token route, which turns it into the response.
   */
  private case class OAuth2Error(status: Int, error: String) extends RuntimeException(error)

  private val service = oauth2ApplicationService

  /**
   * Routes has find, which picks the first route whose method and whole path match. The order of
   * these entries therefore only matters against patterns that overlap.
   */
  val all: List[Route] = List(
    public("POST", "/oauth2/token") { request =>
      val clientId  = request.required("client_id")
      val secret    = request.param("client_secret")
      val grantType = request.required("grant_type")
      val scope     = request.param("scope")
      (for {
        space <- signIn.space()
        // A NoSuchElementException from validating the client, such as an unknown client, counts
        // as invalid rather than reaching the recover below, so the caller gets 401 invalid_client
        // and not invalid_grant.
        valid <- service.validateClient(clientId, secret, grantType).recover { case _: NoSuchElementException => false }
        token <- if (!valid) Future.failed(OAuth2Error(401, "invalid_client")) else grantType match {
          case "client_credentials" =>
            service.findClientUser(space.id, clientId, secret, scope).flatMap(u => issue(u.user.id, clientId, scope))
          case "refresh_token" =>
            val refreshToken = request.required("refresh_token")
            for {
              // The refresh token must belong to this space and to the requesting client. A
              // mismatch fails the filter with a NoSuchElementException, which the recover answers
              // as invalid_grant.
              _     <- service.findAuthInfoByRefreshToken(space.id, refreshToken).filter(_.clientId.contains(clientId))
              token <- service.refreshAccessToken(scope, refreshToken)
            } yield token
          case "authorization_code" =>
            val code = request.required("code")
            for {
              info <- service.findAuthInfoByCode(space.id, code)
              // The code must have been issued to this client. If a redirect URI was stored with
              // it, the request must send the same redirect_uri; if none was stored, any value or
              // none passes. A failed guard is a NoSuchElementException and becomes invalid_grant.
              if info.clientId.contains(clientId) && info.redirectUri.forall(request.param("redirect_uri").contains)
              // The code is deleted before the token is issued, so it cannot be exchanged a second
              // time, even if issuing then fails.
              _     <- service.deleteAuthCode(code)
              token <- issue(info.user.user.id, clientId, info.scope)
            } yield token
          case _ => Future.failed(OAuth2Error(400, "unsupported_grant_type"))
        }
      } yield Response(200, tokenJson(token), List("Cache-Control" -> "no-store"))).recover {
        case OAuth2Error(status, error)   => Response(status, Map("error" -> error))
        case _: IllegalArgumentException => Response(400, Map("error" -> "invalid_scope"))
        case _: NoSuchElementException   => Response(400, Map("error" -> "invalid_grant"))
      }
    },
    page("POST", "/oauth2/authorize") { (request, ctx) =>
      // The implicit IO context is taken up by the two repository calls below.
      implicit val io = ioContextProvider.get()
      val redirectUri = request.required("redirect_uri")
      for {
        // Disabled clients are excluded from the lookup, so a disabled client gets no code.
        client <- clientRepository.clientOfId(OAuth2ClientId(request.required("client_id")), withDisabled = false)
        // The code is bound to the signed-in user, the client and the redirect URI, which the
        // authorization_code grant later compares. A redirect URI of /cb?x=1 gives Location
        // /cb?x=1&code=… and /cb gives /cb?code=….
        code   <- codeRepository.add(OAuth2AuthorizationCode.create(ctx.user.id, client.id, redirectUri))
      } yield Response(302, Array.emptyByteArray, List("Location" -> s"$redirectUri${if (redirectUri.contains("?")) "&" else "?"}code=${code.code}"))
    },
    public("POST", "/oauth2/clients") { request =>
      internal(request)(oauth2ClientApplicationService.addClient(addCommand(request, request.required("clientId"))))
    },
    public("PUT", "/oauth2/clients/([^/]+)") { request =>
      val add = addCommand(request, request.path.head)
      // Reuses the add command's fields positionally as the update command. This relies on both
      // case classes having the same fields in the same order. The client id comes from the path
      // rather than a form field.
      internal(request)(oauth2ClientApplicationService.updateClient((UpdateOAuth2ClientCommand.apply _).tupled(AddOAuth2ClientCommand.unapply(add).get)))
    },
    public("POST", "/oauth2/clients/([^/]+)/disable") { request =>
      internal(request)(oauth2ClientApplicationService.disableClient(OAuth2ClientId(request.path.head)))
    }
  )

  /** The stored token of the user for the client, renewed when it has expired; else a new one. */
  private def issue(userId: UserId, clientId: String, scope: Option[String]): Future[AccessToken] =
    // A stored token that has expired is renewed with its refresh token. If it has none,
    // Option.get throws inside flatMap, and the NoSuchElementException leads to a new token like
    // any other lookup failure.
    service.getStoredAccessToken(userId, clientId, scope).flatMap { stored =>
      if (stored.isExpired) service.refreshAccessToken(scope, stored.refreshToken.get) else Future.successful(stored)
    }.recoverWith { case _: NoSuchElementException => service.createAccessToken(userId, clientId, scope) }

  private def tokenJson(token: AccessToken) =
    // expires_in is the remaining life, not the full one. With lifeSeconds 3600 and a token
    // created 600,500 ms ago, the integer division gives 600 s elapsed, so 3000 is sent.
    // refresh_token and scope appear only when the token has them.
    Map("access_token" -> token.token, "token_type" -> "Bearer") ++
      token.lifeSeconds.map(s => "expires_in" -> (s - (System.currentTimeMillis - token.createdAt.getTime) / 1000)) ++
      token.refreshToken.map("refresh_token" -> _) ++ token.scope.map("scope" -> _)

  /** An empty internal API key refuses all. */
  private def internal[A](request: Request)(run: String => Future[A]): Future[A] =
    // A missing or empty internalAPIKey fails with UnauthorizedOperationException before run is
    // called. Otherwise the key is handed to run along with the command.
    request.param("internalAPIKey").filter(_.nonEmpty).fold(Future.failed[A](UnauthorizedOperationException("")))(run)

  /** The client of the request's fields; created and updated default to now (an update keeps the stored created). */
  private def addCommand(request: Request, clientId: String) = {
    val now        = Now.zonedDateTime
    // A missing or unknown clientType fails at once with a ValidationException on the clientType
    // field, before any service call.
    val clientType = request.param("clientType").flatMap(OAuth2ClientType.fromKey)
      .getOrElse(throw ValidationException(List(ValidationError("clientType", "err.invalid.clientType"))))
    AddOAuth2ClientCommand(clientId, clientType, request.required("clientSecret"), request.required("grantType"),
      request.param("redirectUri").getOrElse(""), request.param("defaultLang").getOrElse(""), request.param("iconUrl").getOrElse(""),
      request.bool("disabled").getOrElse(false), descriptions(request, clientId),
      request.param("created").fold(now)(ZonedDateTime.parse), request.param("updated").fold(now)(ZonedDateTime.parse))
  }

  /**
   * The regex must match a whole key, so name.en yields en, while name. or myname.en do not match.
   */
  private val Name = """name\.(.+)""".r

  /** A description for each name.LANG field, with its description.LANG. */
  private def descriptions(request: Request, clientId: String) =
    // Keys are sorted so the descriptions come out in a stable order. Fields name.en, name.ja and
    // description.ja give two descriptions: en with an empty description and ja with its own.
    request.fields.keys.toList.sorted.collect {
      case key @ Name(lang) => OAuth2ClientDescription(clientId, lang, request.param(key).get, request.param(s"description.$lang").getOrElse(""))
    }
}
