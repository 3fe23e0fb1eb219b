/*
 * Checks how callers sign in: API calls by Basic header or API key, the remote address allow list,
 * and the page login form with its session and auto-login cookies. A fresh server per test keeps
 * sign-in state from carrying over, and stop shuts it down.
 */
package backlog.server

import backlog.domain.model.space.{ RemoteAddress, RemoteAddressRepository, SpaceId }
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

class SignInTest {
  val app = new TestApp

  @After def stop(): Unit = app.stop()

  /**
   * A wrong password, no credentials and an unknown apiKey all answer 401.
   */
  @Test def apiSignsInByBasicOrKeyOnly(): Unit = {
    assertEquals(200, app.call("GET", "/api/v2/space", headers = app.admin).status)
    assertEquals(401, app.call("GET", "/api/v2/space", headers = app.basic("admin", "wrong")).status)
    assertEquals(401, app.call("GET", "/api/v2/space").status)
    assertEquals(401, app.call("GET", "/api/v2/space?apiKey=unknown").status)
    // This password contains a colon, so the Basic header must be split at the first colon only.
    app.call("POST", "/api/v2/users", "userId=colon&password=a:b&name=C&mailAddress=c@example.com&roleType=2", app.admin)
    assertEquals(200, app.call("GET", "/api/v2/space", headers = app.basic("colon", "a:b")).status)
  }

  @Test def apiCallsKeepToTheAllowList(): Unit = {
    // The allow list is filled straight through the repository from the injector, with the IO
    // context it needs.
    implicit val io = app(classOf[IOContextProvider]).get()
    val addresses   = app(classOf[RemoteAddressRepository])
    app.await(addresses.add(RemoteAddress(SpaceId(1), "10.0.0.*")))
    assertEquals(403, app.call("GET", "/api/v2/space", headers = app.admin).status)
    app.await(addresses.add(RemoteAddress(SpaceId(1), "127.0.*.*")))
    assertEquals(200, app.call("GET", "/api/v2/space", headers = app.admin).status)
  }

  @Test def pageSignInOpensASessionUntilLogout(): Unit = {
    assertFalse(app.call("GET", "/login").json.get("invalidUserIdOrPassword").asBoolean)
    val failed = app.call("POST", "/login", "userId=admin&password=wrong")
    assertEquals(401, failed.status)
    assertTrue(failed.json.get("invalidUserIdOrPassword").asBoolean)
    assertEquals("The login ID or password is wrong.", failed.json.get("errorDto").get("errors").get(0).asText)

    val signedIn = app.call("POST", "/login", "userId=admin&password=changeit&autoLogin=true")
    // firstLogin is true only on the admin's first page sign-in; the second sign-in below reports
    // false.
    assertTrue(signedIn.json.get("firstLogin").asBoolean)
    assertTrue(signedIn.cookies.contains(SignIn.AutoLoginCookie))
    val cookies = Map("Cookie" -> signedIn.cookies)
    assertEquals(200, app.call("GET", "/settings/api", headers = cookies).status)
    assertFalse(app.call("POST", "/login", "userId=admin&password=changeit").json.get("firstLogin").asBoolean)

    // Logout answers 204 and ends the session, so the same cookies then get 401.
    assertEquals(204, app.call("POST", "/logout", headers = cookies).status)
    assertEquals(401, app.call("GET", "/settings/api", headers = cookies).status)
  }
}
