/*
 * Calls the space API as the seeded admin and as a developer. It reads the space, its logo and its
 * licence, sets and reads the space notification, and changes space settings, which only an admin
 * may do.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

class SpaceTest {
  val app = new TestApp

  @After def stop(): Unit = app.stop()

  @Test def spaceLogoAndLicence(): Unit = {
    assertEquals("MYSPACE", app.call("GET", "/api/v2/space", headers = app.admin).json.get("spaceKey").asText)
    val logo = app.call("GET", "/api/v2/space/image", headers = app.admin)
    // The logo comes back as raw bytes.
    assertEquals("application/octet-stream", logo.headers("content-type").head)
    assertEquals("Active", app.call("GET", "/api/v2/space/licence/status", headers = app.admin).json.get("status").asText)
    val licence = app.call("GET", "/api/v2/space/licence", headers = app.admin).json
    // The default licence allows ten users.
    assertEquals(10, licence.get("maxUsers").asInt)
    assertFalse(licence.get("attribute").asBoolean)
  }

  @Test def notificationIsCreatedThenUpdated(): Unit = {
    // No notification exists until the first PUT.
    assertEquals(404, app.call("GET", "/api/v2/space/notification", headers = app.admin).status)
    app.call("PUT", "/api/v2/space/notification", "content=first", app.admin)
    // The second PUT overwrites the first.
    app.call("PUT", "/api/v2/space/notification", "content=second", app.admin)
    assertEquals("second", app.call("GET", "/api/v2/space/notification", headers = app.admin).json.get("content").asText)
  }

  @Test def settingsAreValidatedAndForAdminsOnly(): Unit = {
    assertEquals("Renamed", app.call("PATCH", "/api/v2/space", "name=Renamed&textFormattingRule=wiki", app.admin).json.get("name").asText)
    assertEquals("wiki", app.call("GET", "/api/v2/space", headers = app.admin).json.get("textFormattingRule").get("key").asText)
    // A name of a single space is blank after trimming and is refused.
    assertEquals(400, app.call("PATCH", "/api/v2/space", "name=%20", app.admin).status)

    app.call("POST", "/api/v2/users", "userId=dev&password=pw&name=Dev&mailAddress=dev@example.com&roleType=2", app.admin)
    val developer = app.basic("dev", "pw")
    // Role 2 cannot change settings or the notification.
    assertEquals(403, app.call("PATCH", "/api/v2/space", "name=Mine", developer).status)
    assertEquals(403, app.call("PUT", "/api/v2/space/notification", "content=x", developer).status)
    // No notification was stored in this test, so even the developer's read answers 404.
    assertEquals(404, app.call("GET", "/api/v2/space/notification", headers = developer).status)
  }
}
