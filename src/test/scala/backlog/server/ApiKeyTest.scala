/*
 * Checks API keys made on the settings pages. A created key authenticates API calls as a query
 * parameter until it is deleted, a 256-character memo is refused, and deleting another user's key
 * leaves that key working.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

class ApiKeyTest {
  val app = new TestApp

  @After def stop(): Unit = app.stop()

  @Test def aCreatedKeySignsInUntilDeleted(): Unit = {
    val cookies = Map("Cookie" -> app.login("admin", "changeit"))
    val key     = app.call("POST", "/settings/api/keys", "memo=cli", cookies).json.get("apiKey").get("value").asText
    assertEquals("cli", app.call("GET", "/settings/api/keys", headers = cookies).json.get(0).get("memo").asText)
    assertEquals("admin", app.call("GET", s"/api/v2/users/1?apiKey=$key").json.get("userId").asText)

    assertEquals(204, app.call("DELETE", s"/settings/api/keys/$key", headers = cookies).status)
    assertEquals(401, app.call("GET", s"/api/v2/users/1?apiKey=$key").status)
  }

  @Test def aLongMemoIsRefusedAndOnlyOwnKeysAreDeleted(): Unit = {
    val admin = Map("Cookie" -> app.login("admin", "changeit"))
    // A 256-character memo is refused and no key is stored.
    assertEquals(400, app.call("POST", "/settings/api/keys", "memo=" + "m" * 256, admin).status)
    assertEquals(0, app.call("GET", "/settings/api/keys", headers = admin).json.size)

    val key = app.call("POST", "/settings/api/keys", "memo=mine", admin).json.get("apiKey").get("value").asText
    app.call("POST", "/api/v2/users", "userId=eve&password=pw&name=Eve&mailAddress=eve@example.com&roleType=2", app.admin)
    val eve = Map("Cookie" -> app.login("eve", "pw"))
    // The delete answers 204 for another user's key, yet the key still authenticates.
    assertEquals(204, app.call("DELETE", s"/settings/api/keys/$key", headers = eve).status)
    assertEquals(200, app.call("GET", s"/api/v2/space?apiKey=$key").status)
  }
}
