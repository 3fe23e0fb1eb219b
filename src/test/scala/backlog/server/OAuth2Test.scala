/*
 * Tests the OAuth2 endpoints of a test app: client administration guarded by the internal API key,
 * the client-credentials, refresh-token and authorization-code grants, and the use of the
 * resulting bearer tokens on the v2 API. Most steps go through HTTP. Expired tokens and codes are
 * written straight into the repositories with backdated times, using the IO context held in io.
 * Each helper returns the raw reply, so tests can check both status and JSON.
 */
package backlog.server

import backlog.domain.model.oatuth2._
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

class OAuth2Test {
  /**
   * The key set here must be sent as internalAPIKey on every client-administration call.
   */
  val app = new TestApp("backlog.internalAPIKey" -> "k")
  import app.call

  @After def stop(): Unit = app.stop()

  /**
   * Lazy, so the context is fetched only by tests that call a repository directly; those calls
   * pick it up implicitly.
   */
  private implicit lazy val io = app(classOf[IOContextProvider]).get()

  private def addClient(id: String, clientType: String, grantType: String, more: String = "") =
    // Every client gets the secret s; more must begin with '&'.
    call("POST", "/oauth2/clients", s"internalAPIKey=k&clientId=$id&clientType=$clientType&clientSecret=s&grantType=$grantType$more")

  private def token(form: String) = call("POST", "/oauth2/token", form)

  private def bearer(token: String) = Map("Authorization" -> s"Bearer $token")

  /**
   * Reduces a bearer call to its status: in these tests, 200 for a working token and 401
   * otherwise.
   */
  private def space(token: String) = call("GET", "/api/v2/space", headers = bearer(token)).status

  @Test def clientsAreAdministeredWithTheInternalKey(): Unit = {
    val form = "clientType=confidential&clientSecret=s&grantType=client_credentials"
    assertEquals(403, call("POST", "/oauth2/clients", s"clientId=a&$form").status)
    assertEquals(403, call("POST", "/oauth2/clients", s"internalAPIKey=x&clientId=a&$form").status)
    assertEquals(200, addClient("a", "confidential", "client_credentials", "&name.en=A&created=2020-01-02T03:04:05Z").status)
    val updated = call("PUT", "/oauth2/clients/a", "internalAPIKey=k&clientType=confidential&clientSecret=s2&grantType=client_credentials&name.ja=B").json
    // The PUT changes the secret but keeps the creation time given when the client was added.
    assertEquals(List("s2", "2020-01-02T03:04:05Z"), List(updated.get("clientSecret").asText, updated.get("created").asText))
    // Only the description sent by the PUT remains, so the update replaces the earlier English
    // name instead of adding to it.
    assertEquals(List(OAuth2ClientDescription("a", "ja", "B", "")), app.await(app(classOf[OAuth2ClientDescriptionRepository]).allDescriptionsOfClientId("a")))
    // A PUT on an id that does not exist yet is still accepted.
    assertEquals(200, call("PUT", "/oauth2/clients/new", s"internalAPIKey=k&$form").status)
    assertEquals(200, token("grant_type=client_credentials&client_id=a&client_secret=s2&scope=userId=1").status)
    assertTrue(call("POST", "/oauth2/clients/a/disable?internalAPIKey=k").json.get("disabled").asBoolean)
    assertEquals(401, token("grant_type=client_credentials&client_id=a&client_secret=s2&scope=userId=1").status)
    assertEquals(404, call("POST", "/oauth2/clients/none/disable?internalAPIKey=k").status)
    // A second app with an empty key configured: sending an empty key must not match it.
    val open = new TestApp("backlog.internalAPIKey" -> "")
    try assertEquals(403, open.call("POST", "/oauth2/clients", s"internalAPIKey=&clientId=a&$form").status) finally open.stop()
  }

  @Test def clientCredentialsSignTheApiIn(): Unit = {
    addClient("c", "confidential", "client_credentials")
    val dev   = app.addUser("dev", 2)
    val form  = s"grant_type=client_credentials&client_id=c&client_secret=s&scope=userId=$dev"
    val first = token(form).json
    val access = first.get("access_token").asText
    // A client-credentials token carries no expires_in, and asking again returns the same token.
    assertNull(first.get("expires_in"))
    assertEquals(access, token(form).json.get("access_token").asText)
    assertEquals(200, space(access))
    // The token signs in as dev, who is refused the groups list.
    assertEquals(403, call("GET", "/api/v2/groups", headers = bearer(access)).status)
    assertEquals(401, space("unknown"))
    assertEquals(401, token("grant_type=client_credentials&client_id=c&client_secret=x&scope=userId=1").status)
    // Without a scope the error is invalid_scope; naming a user that does not exist gives
    // invalid_grant.
    assertEquals("invalid_scope", token("grant_type=client_credentials&client_id=c&client_secret=s").json.get("error").asText)
    assertEquals("invalid_grant", token("grant_type=client_credentials&client_id=c&client_secret=s&scope=userId=99").json.get("error").asText)
    addClient("p", "public", "client_credentials")
    assertEquals(400, token("grant_type=client_credentials&client_id=p&client_secret=s&scope=userId=1").status)
  }

  @Test def refreshTokenRenewsAnExpiredToken(): Unit = {
    addClient("p", "public", "authorization_code")
    addClient("q", "public", "authorization_code")
    // Stores a token whose updated time is two hours back, which the server must treat as expired.
    val old = app.await(app(classOf[OAuth2AccessTokenRepository])
      .add(OAuth2AccessToken.create(UserId(1), "p").copy(updated = Now.zonedDateTime.minusHours(2))))
    assertEquals(401, space(old.accessToken))
    // The refresh token belongs to client p, so another client cannot use it.
    assertEquals(400, token(s"grant_type=refresh_token&client_id=q&client_secret=s&refresh_token=${ old.refreshToken }").status)
    val renewed = token(s"grant_type=refresh_token&client_id=p&client_secret=s&refresh_token=${ old.refreshToken }").json
    assertNotEquals(old.accessToken, renewed.get("access_token").asText)
    assertEquals(old.refreshToken, renewed.get("refresh_token").asText)
    // The renewed token gets a lifetime just under one hour, while the refresh token itself stays
    // the same.
    assertTrue(renewed.get("expires_in").asLong > 3500)
    assertEquals(200, space(renewed.get("access_token").asText))
    assertEquals(401, space(old.accessToken))
  }

  @Test def authorizationCodeIsExchangedOnce(): Unit = {
    addClient("p", "public", "authorization_code", "&redirectUri=http://localhost/cb")
    val page    = Map("Cookie" -> app.login("admin", "changeit"))
    val granted = call("POST", "/oauth2/authorize", "client_id=p&redirect_uri=http://localhost/cb", page)
    assertEquals(302, granted.status)
    // The code is the query value after the registered redirect URI.
    val c1 = granted.headers("location").head.stripPrefix("http://localhost/cb?code=")
    assertEquals(404, call("POST", "/oauth2/authorize", "client_id=none&redirect_uri=http://localhost/cb", page).status)
    // A code stored with a time one hour back, used below as an expired code.
    app.await(app(classOf[OAuth2AuthorizationCodeRepository]).add(OAuth2AuthorizationCode("c0", UserId(1), OAuth2ClientId("p"), None, Now.zonedDateTime.minusHours(1))))
    val form = "grant_type=authorization_code&client_id=p&client_secret=s&code="
    assertEquals(400, token(form + c1 + "&redirect_uri=http://localhost/other").status)
    val reply = token(form + c1 + "&redirect_uri=http://localhost/cb")
    // The lifetime is compared with 3600 within a tolerance of 5 seconds.
    assertEquals(3600, reply.json.get("expires_in").asLong, 5)
    assertEquals(200, space(reply.json.get("access_token").asText))
    // A code works only once; the second exchange gives invalid_grant.
    assertEquals("invalid_grant", token(form + c1 + "&redirect_uri=http://localhost/cb").json.get("error").asText)
    assertEquals(400, token(form + "c0").status)
    // p is registered for authorization_code, so it cannot use the client-credentials grant.
    assertEquals(401, token("grant_type=client_credentials&client_id=p&client_secret=s&scope=userId=1").status)
  }
}
