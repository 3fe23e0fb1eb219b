package scalaoauth2.provider

// Stand-in for the two types of the OAuth2 provider library (package scalaoauth2.provider) that the
// code uses: the registry does not serve that library. The fields are those the callers name.

import java.util.Date

case class AccessToken(
    token: String,
    refreshToken: Option[String],
    scope: Option[String],
    lifeSeconds: Option[Long],
    createdAt: Date
) {
  /** A token without a lifetime never expires. */
  def isExpired: Boolean = lifeSeconds.exists(seconds => createdAt.getTime + seconds * 1000 <= System.currentTimeMillis)
}

case class AuthInfo[+U](user: U, clientId: Option[String], scope: Option[String], redirectUri: Option[String])
