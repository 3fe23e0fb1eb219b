/*
 * Checks the dashboard and global bar pages as JSON. The setup is a DEMO project with member dev
 * and two issues created by the admin: Crash, assigned to dev, and Typo, assigned to nobody. page
 * and devPage hold the admin's and dev's session cookies, and get and summaries read pages as dev
 * unless told otherwise.
 */
package backlog.server

import java.time.ZonedDateTime

import backlog.domain.model.licence.{ SpaceOrder, SpaceOrderRepository }
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** The dashboard and the global bar. */
class DashboardTest {
  val app = new TestApp
  import app.{ admin, call, data }

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  private val dev = app.addUser("dev", 2)
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)
  call("POST", "/api/v2/issues", s"projectId=1&issueTypeId=1&summary=Crash&assigneeId=$dev", admin)
  call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Typo", admin)
  /**
   * Sessions are opened once, after the setup data exists, and reused by every test.
   */
  private val page    = Map("Cookie" -> app.login("admin", "changeit"))
  private val devPage = Map("Cookie" -> app.login("dev", "pw"))

  @After def stop(): Unit = app.stop()

  private def get(path: String, as: Map[String, String] = devPage) = call("GET", path, headers = as).json
  private def summaries(filter: String, as: Map[String, String] = devPage) =
    get(s"/dashboard/myIssues?filter=$filter", as).elements.asScala.map(_.get("summary").asText).toList

  @Test def theDashboardShowsOnesOwnIssues(): Unit = {
    call("POST", "/api/v2/watchings", "issueIdOrKey=DEMO-2", app.basic("dev", "pw"))
    val board = get("/dashboard?flashMessage=Hi")
    // dev is assigned Crash, created nothing and watches Typo, so the counts are 1, 0 and 1.
    assertEquals(List(1, 0, 1), List("myAssignedIssueCount", "myCreatedIssueCount", "myWatchingIssueCount").map(board.get(_).asInt))
    assertEquals("Hi", board.get("flashMessageDto").get("flashMessage").asText)
    // The admin created both issues, and the list puts the newer one first.
    assertEquals(List("Typo", "Crash"), summaries("created", page))
    assertEquals(List("Crash"), summaries("assigned"))
    assertEquals(List("Typo"), summaries("watching"))
    // The filter value is case-sensitive.
    assertEquals(400, call("GET", "/dashboard/myIssues?filter=Assigned", headers = devPage).status)
    assertEquals("Typo", data(call("GET", "/dashboard/myIssues/2", headers = devPage)).get("summary").asText)
    app.addUser("outsider", 2)
    // A user outside the project gets 404 instead of the issue.
    assertEquals(404, call("GET", "/dashboard/myIssues/2", headers = Map("Cookie" -> app.login("outsider", "pw"))).status)
    assertEquals("done", data(call("POST", "/dashboard/comments", "issueId=1&content=done", devPage)).get("content").asText)
    assertEquals(400, call("POST", "/dashboard/comments", "issueId=1&content=", devPage).status)
  }

  @Test def theFirstViewAfterSignUpIsFlaggedOnceForTheMatchingKey(): Unit = {
    // A space order for MYSPACE with auth key "key", still valid tomorrow.
    app.await(app(classOf[SpaceOrderRepository]).add(SpaceOrder("MYSPACE", "key", ZonedDateTime.now().plusDays(1)))(app(classOf[IOContextProvider]).get()))
    assertFalse(get("/dashboard?authKey=other", page).get("afterRegistration").asBoolean)
    // The matching key flags the view and replaces the flash message with the welcome text. The
    // flag is cleared afterwards, so later views lose it once that has happened.
    val first = get("/dashboard?authKey=key&flashMessage=Hi", page)
    assertTrue(first.get("afterRegistration").asBoolean)
    assertEquals("Your space has been created. Welcome!", first.get("flashMessageDto").get("flashMessage").asText)
    assertTrue(app.eventually(!get("/dashboard?authKey=key", page).get("afterRegistration").asBoolean))
  }

  @Test def theGlobalBarListsAndCountsWhatIsNew(): Unit = {
    // Viewing the issue's comments puts DEMO-1 in dev's recent issues.
    call("GET", "/issue/1/comments/initial", headers = devPage)
    assertEquals("DEMO", get("/globalbar/projects").get(0).get("projectKey").asText)
    assertEquals("DEMO-1", get("/globalbar/recentIssues").get(0).get("issueKey").asText)
    call("POST", "/api/v2/wikis", "projectId=1&name=Home&content=text", admin)
    call("POST", "/api/v2/users/myself/recentlyViewedWikis", "wikiId=1", app.basic("dev", "pw"))
    assertEquals("Home", get("/globalbar/recentWikis").get(0).get("name").asText)
    (1 to 12).foreach(i => call("POST", "/api/v2/issues/DEMO-1/comments", s"content=c$i&notifiedUserId=$dev", admin))
    // Reading notification 1 marks its resource as read. Of the 12 notifications, all 12 stay
    // unread and 1 has its resource read.
    call("POST", "/notifications/1/read", headers = devPage)
    def count(query: String) = get(s"/globalbar/notifications/count$query").get("count").asInt
    assertEquals(List(12, 12, 1), List("", "?alreadyRead=false", "?resourceAlreadyRead=true").map(count))
    val notices = get("/globalbar/notifications?limit=3")
    // With limit=3, ten notifications come back and hasMore is true; limit=80 returns all 12.
    assertEquals((true, 12, 10), (notices.get("hasMore").asBoolean, notices.get("notReadCount").asInt, notices.get("notifications").size))
    assertEquals(12, get("/globalbar/notifications?limit=80").get("notifications").size)
    assertEquals(0, get("/globalbar/notifications?minId=5").get("notReadCount").asInt)
    assertEquals(12, get("/globalbar/timer").get("notReadCount").asInt)
    // Marking all as read brings the timer's unread count to 0.
    assertEquals(204, call("POST", "/globalbar/notifications/markAsRead", headers = devPage).status)
    assertEquals(0, get("/globalbar/timer").get("notReadCount").asInt)

    call("POST", "/api/v2/watchings", "issueIdOrKey=DEMO-1", app.basic("dev", "pw"))
    call("POST", "/globalbar/watches/markAsChecked", headers = devPage)
    assertFalse(get("/globalbar/watches").get(0).get("isUpdated").asBoolean)
    // The pause makes the later comment strictly newer than the check time, so the watch shows as
    // updated.
    Thread.sleep(5)
    call("POST", "/api/v2/issues/DEMO-1/comments", "content=later", admin)
    val watch = get("/globalbar/watches").get(0)
    assertTrue(watch.get("isUpdated").asBoolean)
    assertEquals("Open", watch.get("statusLabel").asText)
    assertEquals(1, get("/globalbar/timer").get("uncheckedNoticeCount").asInt)
  }
}
