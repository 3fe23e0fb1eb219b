/*
 * Issues and stores OAuth2 access tokens and authorization codes. Tokens and codes are
 * 64-character strings drawn from an alphanumeric alphabet with SecureRandom. Each carries a
 * timestamp and lifetime, and isExpired compares them with Now. The token table is keyed by
 * refresh token, so refresh followed by update replaces the stored row in place, while lookups by
 * access token scan the rows.
 */
package backlog.domain.model.oatuth2

import java.security.SecureRandom
import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/** A user's access token for a client; its refresh token stays when the access token is renewed. */
case class OAuth2AccessToken(
    accessToken: String,
    refreshToken: String,
    userId: UserId,
    oauth2ClientId: OAuth2ClientId,
    expireSeconds: Long,
    updated: ZonedDateTime
) {
  /**
   * Expiry is inclusive: a token updated at 10:00 with 3600 seconds counts as expired from
   * 11:00:00 exactly, because only a strictly later instant keeps it valid.
   */
  def isExpired: Boolean = !updated.plusSeconds(expireSeconds).isAfter(Now.zonedDateTime)

  /**
   * Only the access token and timestamp change; the refresh token, which is the table key, stays
   * the same.
   */
  def refresh: OAuth2AccessToken = copy(accessToken = OAuth2AccessToken.newToken(), updated = Now.zonedDateTime)
}

object OAuth2AccessToken {
  /** The lifetime of a new token. */
  val expireSeconds: Long = 3600

  private val generator = new SecureRandom()
  /**
   * 26 + 26 + 10 = 62 characters.
   */
  private val chars     = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')

  /**
   * 64 draws from 62 characters give about 381 bits of randomness; authorization codes are made
   * the same way.
   */
  private[oatuth2] def newToken(): String = Seq.fill(64)(chars(generator.nextInt(chars.size))).mkString

  def create(userId: UserId, clientId: String): OAuth2AccessToken =
    OAuth2AccessToken(newToken(), newToken(), userId, OAuth2ClientId(clientId), expireSeconds, Now.zonedDateTime)
}

@Singleton
class OAuth2AccessTokenRepository {
  /**
   * Keyed by refresh token, which is why refresh keeps it.
   */
  private val tokens = new Table[String, OAuth2AccessToken](_.refreshToken)

  def add(token: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken] = tokens.put(token)

  /**
   * Same put as add; it overwrites the row because the refresh token key is unchanged.
   */
  def update(token: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken] = tokens.put(token)

  def accessToken(token: String)(implicit io: IOContext): Future[OAuth2AccessToken] =
    tokens.one("No such access token")(_.accessToken == token)

  def accessTokenOfRefreshToken(refreshToken: String)(implicit io: IOContext): Future[OAuth2AccessToken] =
    tokens.one("No such refresh token")(_.refreshToken == refreshToken)

  def accessTokenOfUserIdAndClientId(userId: UserId, clientId: String)(implicit io: IOContext): Future[OAuth2AccessToken] =
    tokens.one(s"No access token of user $userId for client $clientId")(t => t.userId == userId && t.oauth2ClientId.value == clientId)

  def removeOfClientId(clientId: OAuth2ClientId)(implicit io: IOContext): Future[Unit] = tokens.remove(_.oauth2ClientId == clientId)

  def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit] = tokens.remove(_.userId == userId)
}

/** A code a user granted a client, exchanged once for an access token. */
case class OAuth2AuthorizationCode(code: String, userId: UserId, oauth2ClientId: OAuth2ClientId, redirectUri: Option[String],
                                   created: ZonedDateTime) {
  /**
   * The same inclusive rule as access tokens, with the 600-second lifetime.
   */
  def isExpired: Boolean = !created.plusSeconds(OAuth2AuthorizationCode.expireSeconds).isAfter(Now.zonedDateTime)
}

object OAuth2AuthorizationCode {
  /** How long a code may wait to be exchanged. */
  val expireSeconds: Long = 600

  def create(userId: UserId, clientId: OAuth2ClientId, redirectUri: String): OAuth2AuthorizationCode =
    OAuth2AuthorizationCode(OAuth2AccessToken.newToken(), userId, clientId, Some(redirectUri), Now.zonedDateTime)
}

@Singleton
class OAuth2AuthorizationCodeRepository {
  private val codes = new Table[String, OAuth2AuthorizationCode](_.code)

  def add(code: OAuth2AuthorizationCode)(implicit io: IOContext): Future[OAuth2AuthorizationCode] = codes.put(code)

  def authorizationCode(code: String)(implicit io: IOContext): Future[OAuth2AuthorizationCode] =
    codes.one("No such authorization code")(_.code == code)

  def remove(code: String)(implicit io: IOContext): Future[Unit] = codes.remove(_.code == code)

  def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit] = codes.remove(_.userId == userId)
}
