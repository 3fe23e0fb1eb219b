/*
 * Checks stars, watches and notifications around issue DEMO-1, created by the admin in project
 * DEMO, where dev is a member. developer holds dev's basic-auth header for API calls, and the page
 * tests use session cookies.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** Stars, watches and notifications of issues. */
class IssueExtrasTest {
  val app = new TestApp
  import app.{ admin, call, data }

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  private val dev   = app.addUser("dev", 2)
  private val developer = app.basic("dev", "pw")
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)
  call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Crash", admin)

  @After def stop(): Unit = app.stop()

  @Test def starsGoToTheAuthor(): Unit = {
    // A star goes to the author of the starred item. dev starring the admin's issue gives it to
    // user 1, and the admin starring dev's comment gives it to dev.
    val star = data(call("POST", "/api/v2/stars", "issueId=DEMO-1&comment=nice", developer)).get("star")
    assertEquals(1, star.get("receiverId").get("value").asInt)
    val comment = data(call("POST", "/api/v2/issues/DEMO-1/comments", "content=hi", developer)).get("comment").get("id").get("value").asInt
    call("POST", "/api/v2/stars", s"commentId=$comment", admin)
    assertEquals(List("nice"), call("GET", "/api/v2/users/1/stars", headers = developer).json.elements.asScala.map(_.get("star").get("comment").asText).toList)
    assertEquals(1, call("GET", s"/api/v2/users/$dev/stars/count", headers = admin).json.get("count").asInt)
    // until limits the count to stars before that date, so an old date gives 0.
    assertEquals(0, call("GET", "/api/v2/users/1/stars/count?until=2000-01-01", headers = developer).json.get("count").asInt)
    assertEquals(1, call("GET", "/api/v2/stars?url=" + star.get("url").asText, headers = admin).json.size)
    assertEquals(1, data(call("GET", "/api/v2/issues/DEMO-1", headers = admin)).get("stars").size)

    val cookies = Map("Cookie" -> app.login("dev", "pw"))
    // A star on any URL, awarded to user 1.
    val byUrl = data(call("POST", "/stars", "projectId=1&url=http://x/page&title=Page&awardId=1", cookies)).get("star").get("id").get("value").asInt
    assertEquals(1, call("GET", "/stars?url=http://x/page", headers = cookies).json.size)
    // Awarding to a user outside the project gives 404, and so does deleting someone else's star.
    assertEquals(404, call("POST", "/stars", s"projectId=1&url=http://x/page&title=Page&awardId=${app.addUser("outsider", 2)}", cookies).status)
    assertEquals(404, call("POST", s"/stars/$byUrl/delete", "projectId=1", Map("Cookie" -> app.login("admin", "changeit"))).status)
    assertEquals(204, call("POST", s"/stars/$byUrl/delete", "projectId=1", cookies).status)
    assertEquals(0, call("GET", "/stars?url=http://x/page", headers = cookies).json.size)
  }

  @Test def watchesOverTheApiAndThePages(): Unit = {
    val watch = call("POST", "/api/v2/watchings", "issueIdOrKey=DEMO-1&note=check", developer)
    val id    = data(watch).get("userWatch").get("id").get("value").asInt
    assertEquals("check", call("GET", s"/api/v2/watchings/$id", headers = developer).json.get("userWatch").get("note").asText)
    assertEquals(1, call("GET", s"/api/v2/users/$dev/watchings", headers = developer).json.size)
    // The watch starts with its resource unread. markAsChecked makes it count as resource read,
    // and markAsRead then marks the watch itself read.
    assertEquals(1, call("GET", s"/api/v2/users/$dev/watchings/count?resourceAlreadyRead=false", headers = developer).json.get("count").asInt)
    call("POST", s"/api/v2/users/$dev/watchings/markAsChecked", headers = developer)
    assertEquals(1, call("GET", s"/api/v2/users/$dev/watchings/count?resourceAlreadyRead=true", headers = developer).json.get("count").asInt)
    call("POST", s"/api/v2/watchings/$id/markAsRead", headers = developer)
    assertEquals(1, call("GET", s"/api/v2/users/$dev/watchings/count?alreadyRead=true", headers = developer).json.get("count").asInt)
    assertEquals("later", call("PATCH", s"/api/v2/watchings/$id", "note=later", developer).json.get("userWatch").get("note").asText)
    // A 1001-character note is refused.
    assertEquals(400, call("PATCH", s"/api/v2/watchings/$id", "note=" + "n" * 1001, developer).status)
    val reporter = app.addUser("reporter", 3)
    call("POST", "/api/v2/projects/DEMO/users", s"userId=$reporter", admin)
    // A member with role 3 may not delete another user's watch.
    assertEquals(403, call("DELETE", s"/api/v2/watchings/$id", headers = app.basic("reporter", "pw")).status)
    assertEquals(204, call("DELETE", s"/api/v2/watchings/$id", headers = developer).status)

    val cookies = Map("Cookie" -> app.login("dev", "pw"))
    assertEquals(200, call("POST", "/watch/1", headers = cookies).status)
    // The form body is decoded, so the plus becomes a space.
    assertEquals("page note", call("POST", "/watch/1/note", "note=page+note", cookies).json.get("note").asText)
    assertEquals(200, call("POST", "/watch/1/delete", headers = cookies).status)
    // Deleting the same watch again gives 404.
    assertEquals(404, call("POST", "/watch/1/delete", headers = cookies).status)
  }

  @Test def notificationsAreReadByFilter(): Unit = {
    call("POST", "/api/v2/issues/DEMO-1/comments", s"content=one&notifiedUserId=$dev", admin)
    call("POST", "/api/v2/issues/DEMO-1/comments", s"content=two&notifiedUserId=$dev", admin)
    def count(query: String) = call("GET", s"/api/v2/notifications/count$query", headers = developer).json.get("count").asInt
    val notifications = call("GET", "/api/v2/notifications", headers = developer).json
    // Notifications come newest first, so index 1 belongs to the first comment.
    assertEquals(List("two", "one"), notifications.elements.asScala.map(_.get("comment").get("comment").get("content").asText).toList)
    val first = notifications.get(1).get("notification")
    // Marking one resource as read affects only that notification, and both notifications stay
    // unread.
    assertTrue(call("POST", "/api/v2/notifications/markResourceAsRead", "resource=" + first.get("resourceName").asText, developer).json.asBoolean)
    assertEquals(1, count("?resourceAlreadyRead=true"))
    assertEquals(2, count("?alreadyRead=false"))
    // markAsRead reports how many it marked, here both. After that none are unread, and the two
    // split across the two resource states.
    assertEquals(2, call("POST", "/api/v2/notifications/markAsRead", headers = developer).json.get("count").asInt)
    assertEquals(0, count("?alreadyRead=false"))
    assertEquals(2, count("?alreadyRead=true&resourceAlreadyRead=true") + count("?alreadyRead=true&resourceAlreadyRead=false"))
    // Notifications belong to their receiver, so the admin has none.
    assertEquals(0, call("GET", "/api/v2/notifications", headers = admin).json.size)
  }
}
