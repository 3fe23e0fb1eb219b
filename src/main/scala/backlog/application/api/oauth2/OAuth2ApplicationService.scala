/*
 * Backs an OAuth2 authorization server built on scalaoauth2 by working with client, access-token,
 * authorization-code, account and user repositories. It checks client credentials, finds the user
 * a client acts for, issues, reads and refreshes tokens, and reads or removes authorization codes.
 * Each method picks a read-only or writable IO context from ioContextProvider and chains
 * repository futures in a for-comprehension, so a failed lookup or filter fails the returned
 * Future. Results are turned into scalaoauth2's AccessToken and AuthInfo, with OAuth2User pairing
 * the domain user and its client.
 */
package backlog.application.api.oauth2

import java.util.Date

import backlog.domain.model.nulabaccount.NulabAccountRepository
import backlog.domain.model.oatuth2._
import backlog.domain.model.space.{ SpaceId, User, UserId, UserRepository }
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future
import scalaoauth2.provider.{ AccessToken, AuthInfo }

@Singleton
class OAuth2ApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    oauth2ClientRepository: OAuth2ClientRepository,
    oauth2AccessTokenRepository: OAuth2AccessTokenRepository,
    oauth2AuthorizationCodeRepository: OAuth2AuthorizationCodeRepository,
    nulabAccountRepository: NulabAccountRepository,
    userRepository: UserRepository) {

  import contexts.appOperations

  /**
   * Finds the user a confidential client acts for, taken from the scope. A "nulabId=" entry wins
   * and is resolved through the account repository, otherwise a "userId=" entry is used directly.
   * For example, scope "read nulabId=abc" looks up account "abc", while "userId=42" loads user 42.
   * A scope of None falls to the userId branch and fails with IllegalArgumentException.
   */
  def findClientUser(spaceId: SpaceId, clientId: String, clientSecret: Option[String],
    scope: Option[String]): Future[OAuth2User] = {
    implicit val io = ioContextProvider.readOnly
    if (clientSecret.isEmpty) {
      Future.failed(new IllegalArgumentException("clientSecret is None."))
    } else if (scope.flatMap(extractNulabId).isDefined) {
      for {
        // Future.filter fails with NoSuchElementException when the client is not confidential, so
        // no user is loaded for other client types.
        client <- oauth2ClientRepository.clientOfClientIdAndSecret(
          OAuth2ClientId(clientId), clientSecret.get
        ).filter(_.clientType == OAuth2ClientType.ConfidentialClient)
        account <- scope.flatMap(extractNulabId) match {
          case Some(nulabId) => nulabAccountRepository.accountOfNulabId(spaceId, nulabId)
          case None          => Future.failed(new IllegalArgumentException)
        }
        user <- userRepository.userOfId(account.userId, spaceId, FlagQuery.True)
      } yield OAuth2User(user, Some(client))
    } else {
      for {
        client <- oauth2ClientRepository.clientOfClientIdAndSecret(
          OAuth2ClientId(clientId), clientSecret.get
        ).filter(_.clientType == OAuth2ClientType.ConfidentialClient)
        userId <- scope.flatMap(extractUserId) match {
          // A non-numeric value such as "userId=x" makes toInt throw inside the flatMap, which
          // fails the chain.
          case Some(userId) => Future.successful(UserId(userId.toInt))
          case None         => Future.failed(new IllegalArgumentException)
        }
        user <- userRepository.userOfId(userId, spaceId, FlagQuery.True)
      } yield OAuth2User(user, Some(client))
    }
  }

  /**
   * A missing secret yields false, not a failure. The grant type must equal the client's unless it
   * is "refresh_token", which passes for any client. A grant mismatch fails the future through
   * filter, and a matching client maps to true only when it is not disabled.
   */
  def validateClient(clientId: String, clientSecret: Option[String], grantType: String): Future[Boolean] = {
    implicit val io = ioContextProvider.readOnly
    if (clientSecret.isEmpty) {
      Future.successful(false)
    } else {
      oauth2ClientRepository.clientOfClientIdAndSecret(OAuth2ClientId(clientId), clientSecret.get)
        .filter(client => client.grantType == grantType || grantType == "refresh_token").map(!_.disabled)
    }
  }

  /**
   * Stores a new token before loading the client. Confidential clients get lifeSeconds None, which
   * reports the token without a lifetime. Other clients get the token's expireSeconds.
   */
  def createAccessToken(userId: UserId, clientId: String, scope: Option[String]): Future[AccessToken] = {
    implicit val io = ioContextProvider.get
    for {
      newToken <- oauth2AccessTokenRepository.add(OAuth2AccessToken.create(userId, clientId))
      client <- oauth2ClientRepository.clientOfId(OAuth2ClientId(clientId), withDisabled = false)
    } yield {
      AccessToken(
        token = newToken.accessToken,
        refreshToken = Some(newToken.refreshToken),
        scope = scope,
        lifeSeconds = if (client.clientType == OAuth2ClientType.ConfidentialClient) None
        else Some(newToken.expireSeconds),
        createdAt = Date.from(newToken.updated.toInstant)
      )
    }
  }

  /**
   * Same result shape as createAccessToken, but it reads the stored token for the user and client
   * pair and writes nothing.
   */
  def getStoredAccessToken(userId: UserId, clientId: String, scope: Option[String]): Future[AccessToken] = {
    implicit val io = ioContextProvider.readOnly
    for {
      token <- oauth2AccessTokenRepository.accessTokenOfUserIdAndClientId(userId, clientId)
      client <- oauth2ClientRepository.clientOfId(OAuth2ClientId(clientId), withDisabled = false)
    } yield {
      AccessToken(
        token = token.accessToken,
        refreshToken = Some(token.refreshToken),
        scope = scope,
        lifeSeconds = if (client.clientType == OAuth2ClientType.ConfidentialClient) None
        else Some(token.expireSeconds),
        createdAt = Date.from(token.updated.toInstant)
      )
    }
  }

  def refreshAccessToken(scope: Option[String], refreshToken: String): Future[AccessToken] = {
    implicit val io = ioContextProvider.get
    for {
      token <- oauth2AccessTokenRepository.accessTokenOfRefreshToken(refreshToken)
      // Only an expired token is refreshed and persisted. A still-valid token is returned
      // unchanged with the same strings.
      newToken <- if (token.isExpired) oauth2AccessTokenRepository.update(token.refresh) else Future.successful(token)
    } yield {
      // No client is loaded here, so lifeSeconds is Some for every client type, confidential ones
      // included.
      AccessToken(
        token = newToken.accessToken,
        refreshToken = Some(newToken.refreshToken),
        scope = scope,
        lifeSeconds = Some(newToken.expireSeconds),
        createdAt = Date.from(newToken.updated.toInstant)
      )
    }
  }

  def findAuthInfoByCode(spaceId: SpaceId, code: String): Future[AuthInfo[OAuth2User]] = {
    implicit val io = ioContextProvider.readOnly
    for {
      // The guard uses Future.withFilter, so an expired code fails the result with
      // NoSuchElementException before any client or user lookup.
      authCode <- oauth2AuthorizationCodeRepository.authorizationCode(code) if !authCode.isExpired
      client <- oauth2ClientRepository.clientOfId(authCode.oauth2ClientId, withDisabled = false)
      user <- userRepository.userOfId(authCode.userId, spaceId, FlagQuery.True)
    } yield {
      AuthInfo(
        user = OAuth2User(user, Some(client)),
        clientId = Some(client.id.value),
        scope = None,
        redirectUri = authCode.redirectUri
      )
    }
  }

  /**
   * Mirrors findAuthInfoByCode but starts from the refresh token's row. There is no expiry check,
   * and redirectUri is None.
   */
  def findAuthInfoByRefreshToken(spaceId: SpaceId, refreshToken: String): Future[AuthInfo[OAuth2User]] = {
    implicit val io = ioContextProvider.readOnly
    for {
      token <- oauth2AccessTokenRepository.accessTokenOfRefreshToken(refreshToken)
      client <- oauth2ClientRepository.clientOfId(token.oauth2ClientId, withDisabled = false)
      user <- userRepository.userOfId(token.userId, spaceId, FlagQuery.True)
    } yield {
      AuthInfo(
        user = OAuth2User(user, Some(client)),
        clientId = Some(client.id.value),
        scope = None,
        redirectUri = None
      )
    }
  }

  /**
   * lifeSeconds comes from the companion's OAuth2AccessToken.expireSeconds, not the stored token's
   * own value. Scope is always None.
   */
  def findAccessToken(token: String): Future[AccessToken] = {
    implicit val io = ioContextProvider.readOnly
    for {
      accessToken <- oauth2AccessTokenRepository.accessToken(token)
      client <- oauth2ClientRepository.clientOfId(accessToken.oauth2ClientId, withDisabled = false)
    } yield {
      AccessToken(
        token = accessToken.accessToken,
        refreshToken = Some(accessToken.refreshToken),
        scope = None,
        lifeSeconds = if (client.clientType == OAuth2ClientType.ConfidentialClient) None
        else Some(OAuth2AccessToken.expireSeconds),
        createdAt = Date.from(accessToken.updated.toInstant)
      )
    }
  }

  /**
   * Reloads the token row by its string rather than using the passed AccessToken's fields. The
   * user is fetched before the client.
   */
  def findAuthInfoByAccessToken(spaceId: SpaceId, accessToken: AccessToken): Future[AuthInfo[OAuth2User]] = {
    implicit val io = ioContextProvider.readOnly
    for {
      token <- oauth2AccessTokenRepository.accessToken(accessToken.token)
      user <- userRepository.userOfId(token.userId, spaceId, FlagQuery.True)
      client <- oauth2ClientRepository.clientOfId(token.oauth2ClientId, withDisabled = false)
    } yield {
      AuthInfo(
        user = OAuth2User(user, Some(client)),
        clientId = Some(client.id.value),
        scope = None,
        redirectUri = None
      )
    }
  }

  /**
   * Fetches the code first, so an unknown code fails the future instead of removing nothing. It
   * then removes the code by its stored value.
   */
  def deleteAuthCode(code: String): Future[Unit] = {
    implicit val io = ioContextProvider.get
    oauth2AuthorizationCodeRepository.authorizationCode(code).flatMap { authorizationCode =>
      oauth2AuthorizationCodeRepository.remove(authorizationCode.code)
    }
  }

  // The scope is a space-separated list; picks the value of the "nulabId=" entry.
  private def extractNulabId(text: String): Option[String] =
    // The split is on single spaces. "read nulabId=abc" gives Some("abc"), because substring(8)
    // drops the 8-character prefix. A bare "nulabId=" gives Some("").
    text.split(" ").find(_.startsWith("nulabId=")).map(_.substring(8))

  // The scope is a space-separated list; picks the value of the "userId=" entry.
  private def extractUserId(text: String): Option[String] =
    // "userId=42 write" gives Some("42"), because substring(7) drops the 7-character prefix.
    text.split(" ").find(_.startsWith("userId=")).map(_.substring(7))
}

/**
 * Holds the domain user together with the client found during lookup. Every method here fills
 * client with Some.
 */
case class OAuth2User(user: User, client: Option[OAuth2Client])
