/*
 * Exercises the settings pages for the space as a signed-in admin: space settings, the space
 * notification, the logo, licence status and the default icon chooser. It also checks the tracking
 * init data. A developer is refused the settings page.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class SpacePageTest {
  val app = new TestApp
  import app.call

  @After def stop(): Unit = app.stop()

  /**
   * Lazy, so the admin signs in on first use and keeps the same session cookies afterwards.
   */
  private lazy val admin = Map("Cookie" -> app.login("admin", "changeit"))

  @Test def spaceSettingsPages(): Unit = {
    // The admin list holds the seeded admin, user 1.
    assertEquals("1", call("GET", "/settings/space", headers = admin).json.get("adminUsers").get(0).get("value").asText)
    assertEquals("", call("GET", "/settings/space/notification", headers = admin).json.get("changeSpaceNotificationForm").get("content").asText)
    call("POST", "/settings/space/notification", "content=first", admin)
    // The second post replaces the first notification rather than adding one.
    call("POST", "/settings/space/notification", "content=second", admin)
    assertEquals("second", call("GET", "/settings/space/notification", headers = admin).json.get("changeSpaceNotificationForm").get("content").asText)
    assertEquals("application/octet-stream", call("GET", "/settings/space/logo", headers = admin).headers("content-type").head)
    assertEquals("Active", call("GET", "/settings/space/licence/status", headers = admin).json.get("status").asText)

    app.addUser("dev", 2)
    // A role 2 user gets 403 on space settings.
    assertEquals(403, call("GET", "/settings/space", headers = Map("Cookie" -> app.login("dev", "pw"))).status)
  }

  @Test def iconChooserPages(): Unit = {
    // offset=1 skips the first of two default icons, leaving icons/2.png, while count still
    // reports both.
    val page = call("GET", "/settings/icons?offset=1", headers = admin).json
    assertEquals(List("icons/2.png"), page.get("defaultIcons").elements.asScala.map(_.get("name").asText).toList)
    assertEquals(2, page.get("pagerCondition").get("count").asInt)
  }

  @Test def trackingInitData(): Unit = {
    val init = call("GET", "/tracking/init?environment=dev&loginSpaceKeys=MYSPACE", headers = admin).json
    // The distinct id joins the environment with two ids, both 1 for the seeded admin and space.
    assertEquals("dev-1-1", init.get("distinctId").asText)
    assertEquals("Administrator", init.get("userProfile").get("roleProperty").asText)
    assertEquals("Free", init.get("spaceSuperProperty").get("licenceLabel").asText)
    // Without its query parameters, tracking init answers 400.
    assertEquals(400, call("GET", "/tracking/init", headers = admin).status)
  }
}
