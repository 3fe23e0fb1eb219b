/*
 * Exercises the issue web pages of a running test app through HTTP calls signed in with a session
 * cookie, while the v2 API is used only for setup. JUnit builds a new instance for each test, so
 * every test starts from the same fixture built in the constructor: project DEMO with one issue
 * type, the user dev as a member, and cookie headers for admin and dev. The private helpers wrap
 * form posts, JSON reads and raw uploads. licence rewrites the stored licence starting from the
 * free one, so each call replaces earlier changes instead of adding to them. stop shuts the app
 * down after each test.
 */
package backlog.server

import backlog.domain.model.licence.{ Licence, LicenceRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** The issue pages, signed in with the session cookie. */
class IssuePageTest {
  /**
   * A cap of one temporary upload is configured here; the last test relies on it when dev's second
   * upload is refused.
   */
  val app = new TestApp("backlog.temporaryAttachment.maxNum" -> "1")
  import app.{ admin, call, data }

  // Because this setup runs before each test, the project gets id 1 and the issue type id 1, which
  // add and many paths below hard-code.
  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  private val dev = app.addUser("dev", 2)
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)
  /**
   * Cookie headers for the page routes; dev's cookie lets tests check what a member who did not
   * write a comment may do.
   */
  private val page    = Map("Cookie" -> app.login("admin", "changeit"))
  private val devPage = Map("Cookie" -> app.login("dev", "pw"))

  @After def stop(): Unit = app.stop()

  /**
   * Always starts from the free licence of space 1, so licence(identity) restores the free licence
   * and two calls never combine; blocks until the repository update finishes.
   */
  private def licence(change: Licence => Licence): Unit =
    app.await(app(classOf[LicenceRepository]).update(change(Licence.free(SpaceId(1))))(app(classOf[IOContextProvider]).get()))

  /**
   * more must begin with '&' because it is appended straight onto the fixed form; the result is
   * the issue node of the reply data.
   */
  private def add(more: String) = data(call("POST", "/issues/add", s"projectId=1&issueTypeId=1$more", page)).get("issue")
  private def get(path: String, as: Map[String, String] = page) = call("GET", path, headers = as).json
  private def upload(name: String, as: Map[String, String] = page) =
    // Sends the text "bytes of <name>" as the raw body, and adds the content type to whichever
    // cookie map is passed.
    call("POST", s"/attachments/temporary?filename=$name", "bytes of " + name, as + ("Content-Type" -> "application/octet-stream"))
  private def summaries(path: String, as: Map[String, String] = page) = get(path, as).get("data").elements.asScala.map(_.get("issue").get("summary").asText).toList
  /**
   * Reads the issue's current updated value, which the switch-status form sends back so the server
   * can detect a stale edit.
   */
  private def updated(key: String) = get(s"/issue/$key").get("data").get(0).get("issue").get("updated").asText

  @Test def issuesAreAddedFromThePage(): Unit = {
    val form = get("/projects/DEMO/issues/add").get("data")
    assertTrue(form.get("canAddIssue").asBoolean)
    assertTrue(form.get("issuePayload").isNull)
    assertEquals(4, get("/projects/1/issues/template").get("data").get("status").size)
    val temp = upload("a.txt").json.get("id").get("value").asInt
    assertEquals(1, add(s"&summary=Crash&attachmentId=$temp").get("issueKey").get("keyId").asInt)
    assertEquals("a.txt", get("/view/DEMO-1").get("data").get("attachments").get(0).get("name").asText)
    assertEquals("Crash", get("/projects/DEMO/issues/add/copy/1").get("data").get("issuePayload").get("issue").get("summary").asText)
    call("POST", "/api/v2/projects", "name=Other&key=OTHER", admin)
    // Issue 1 belongs to DEMO, so copying it into the new OTHER project is expected to be rejected
    // with 400.
    assertEquals(400, call("GET", "/projects/OTHER/issues/add/copy/1", headers = page).status)
    assertEquals("s1", get("/projects/DEMO/issues/add/fromChat?state=s1").get("data").get("state").asText)
  }

  @Test def theIssuePageNavigatesAndListsChildren(): Unit = {
    // Creates DEMO-1 Crash, DEMO-2 Child under issue 1, and DEMO-3 Third.
    add("&summary=Crash"); add("&summary=Child&parentIssueId=1"); add("&summary=Third")
    val view = get("/view/DEMO-2?query=condition.projectId%3D1").get("data")
    // With the project query, DEMO-2 is expected to have Third as previous and Crash as next,
    // which matches a list ordered newest first: 3, 2, 1.
    assertEquals(List("Third", "Crash", "Crash"), List("prevIssue", "nextIssue").map(view.get("naviHelper").get(_).get("summary").asText) :+
      view.get("parentIssue").get("summary").asText)
    // Children stay hidden until both the licence flag and the project's subtasking setting are
    // switched on.
    assertTrue(get("/issue/1/json").get("data").get("childIssues").isEmpty)
    licence(_.copy(parentChildIssue = true))
    call("PATCH", "/api/v2/projects/DEMO", "subtaskingEnabled=true", admin)
    assertEquals(1, get("/issue/1/json?statusId=1").get("data").get("childIssues").size)
    // Moving the child out of status 1 drops it from the statusId=1 list, while the stats still
    // count it under inProgress.
    call("PATCH", "/api/v2/issues/DEMO-2", "statusId=2", admin)
    val json = get("/issue/1/json?statusId=1").get("data")
    assertEquals(0, json.get("childIssues").size)
    assertEquals(1, json.get("childIssuesStats").get("inProgress").asInt)
    assertEquals(List("Child", "Crash"), get("/issue/DEMO-2").get("data").elements.asScala.map(_.get("issue").get("summary").asText).toList)
    assertEquals(100, get("/issue/2/attachmentLimit").get("data").get("maxAttachmentsCount").asInt)
  }

  @Test def customFieldValuesShowOnlyUnderTheirLicence(): Unit = {
    licence(_.copy(attribute = true))
    call("POST", "/api/v2/projects/DEMO/customFields", "typeId=3&name=Weight&unit=kg", admin)
    call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Heavy&customField_1=3.14159", admin)
    // 3.14159 is expected back rounded to four decimals, with the field's unit appended.
    assertEquals("3.1416 kg", get("/view/DEMO-1").get("data").get("customFieldValues").get(0).get("value").asText)
    // identity restores the plain free licence, which turns the attribute flag off again.
    licence(identity)
    assertEquals(0, get("/view/DEMO-1").get("data").get("customFieldValues").size)
  }

  @Test def statusIsSwitchedOnceForEachLoadedVersion(): Unit = {
    add("&summary=Crash")
    // The test expects three target statuses, one fewer than the four in the template.
    assertEquals(3, get("/issue/1/switchStatus").get("data").get("availableStatus").size)
    // switch re-reads updated just before posting, so its own calls never look stale; only the
    // calls that pass the captured before value do.
    def switch(form: String, path: String = "/issue/1/switchStatus", as: Map[String, String] = page) =
      call("POST", path, s"updated=${updated("DEMO-1")}&$form", as)
    val before = updated("DEMO-1")
    assertEquals("SwitchStatusSuccess", switch("statusId=2&comment=start").json.get("result").asText)
    // Sends the version read before the first switch, so the server sees a newer edit and reports
    // a conflict instead of applying status 3.
    assertEquals("SwitchStatusWithConflict", call("POST", "/issue/1/switchStatus", s"updated=$before&statusId=3", page).json.get("result").asText)
    // The issue is already in status 2, so the same switch changes nothing.
    assertEquals("SwitchStatusWithNoUpdate", switch("statusId=2").json.get("result").asText)
    assertEquals(3, data(switch("statusId=3", "/issue/1/switchStatus/ajax")).get("issue").get("statusId").get("id").asInt)
    // The ajax route reports the same stale version as HTTP 409.
    assertEquals(409, call("POST", "/issue/1/switchStatus/ajax", s"updated=$before&statusId=4", page).status)
    assertEquals("Bad", get("/issue/1/switchStatus/failure?flashErrorMessage=Bad").get("data").get("flashMessageDto").get("flashErrorMessage").asText)
    // The hard-coded userId=3 relies on rep being the third user, after admin and dev.
    app.addUser("rep", 3)
    call("POST", "/api/v2/projects/DEMO/users", "userId=3", admin)
    assertEquals(403, switch("statusId=4", as = Map("Cookie" -> app.login("rep", "pw"))).status)

    // The 16-byte upload below does not fit under a storage limit of 5, so the switch that carries
    // it must fail as a whole.
    licence(_.copy(storageLimit = 5))
    val temp   = upload("big.txt").json.get("id").get("value").asInt
    val failed = switch(s"statusId=4&attachmentId=$temp").json
    assertEquals("SwitchStatusFailure", failed.get("result").asText)
    assertEquals("There is not enough storage left for the attachments.", failed.get("data").get("flashMessageDto").get("flashErrorMessage").asText)
    // The status is still 3 from the ajax switch, showing that the failed switch changed nothing.
    assertEquals(3, get("/issue/DEMO-1").get("data").get(0).get("issue").get("statusId").get("id").asInt)
  }

  @Test def onlyTheAuthorNotifiesOthersOfAComment(): Unit = {
    add("&summary=Crash")
    val users = get("/projects/1/notificationUsers?issueId=1").get("data")
    assertEquals(List("Administrator", "dev"), users.get("user").elements.asScala.map(_.get("name").asText).toList)
    assertEquals(1, users.get("participant").size)
    call("POST", "/api/v2/projects", "name=Other&key=OTHER", admin)
    call("POST", "/api/v2/projects/OTHER/issueTypes", "name=Bug&color=%23e30000", admin)
    call("POST", "/api/v2/issues", "projectId=2&issueTypeId=2&summary=Secret", admin)
    // Issue 2 lives in OTHER, so asking for it under project 1 is expected to give 404.
    assertEquals(404, call("GET", "/projects/1/notificationUsers?issueId=2", headers = devPage).status)
    val comment = data(call("POST", "/api/v2/issues/DEMO-1/comments", "content=hi", admin)).get("comment").get("id").get("value").asInt
    assertEquals("dev", data(call("POST", s"/comments/$comment/notify", s"notifiedUserId=$dev", page)).get(0).get("receiver").get("userId").asText)
    // The comment was written by admin, so dev may not send notifications for it.
    assertEquals(403, call("POST", s"/comments/$comment/notify", "notifiedUserId=1", devPage).status)
    // The first read marks the notification and reports changed; the second finds it already read;
    // admin gets 404 for a notification addressed to dev.
    assertTrue(call("POST", "/notifications/1/read", headers = devPage).json.get("changed").asBoolean)
    assertFalse(call("POST", "/notifications/1/read", headers = devPage).json.get("changed").asBoolean)
    assertEquals(404, call("POST", "/notifications/1/read", headers = page).status)
  }

  @Test def previewsFollowTheRuleAndChecklistsToggle(): Unit = {
    // The description is URL-encoded: two unchecked checklist lines, one and two.
    add("&summary=Crash&description=-+%5B+%5D+one%0A-+%5B+%5D+two"); add("&summary=Child&parentIssueId=1")
    def preview(form: String) = call("POST", "/preview", s"target=i&targetId=1&$form", page).json.get("html").asText
    // Under the default rule the asterisks become bold and the raw tag is escaped.
    assertEquals("<p><strong>b</strong> &lt;i&gt;</p>\n", preview("text=**b**+<i>"))
    assertTrue(preview("text=-+%5B+%5D+x&checklistEnabled=true").contains("<input type=\"checkbox\"> x"))
    // After the switch to the wiki rule, the same markup stays literal and a newline becomes a
    // line break.
    call("PATCH", "/api/v2/projects/DEMO", "textFormattingRule=wiki", admin)
    assertEquals("**b**<br />&lt;i&gt;", preview("text=**b**%0A<i>"))
    // Only known targets are accepted; x gives 400.
    assertEquals(400, call("POST", "/preview", "target=x&targetId=1&text=t", page).status)
    call("POST", "/api/v2/wikis", "projectId=1&name=Home&content=text", admin)
    assertEquals("a<br />b", call("POST", "/preview", "target=w&targetId=1&text=a%0Ab", page).json.get("html").asText)

    assertEquals(List("Child"), summaries("/projects/1/parentChildIssues?parentChild=2"))
    assertEquals(List("Crash"), summaries("/projects/1/parentChildIssues?query=cra"))
    // index is zero-based, so 1 ticks the second line, two; the reply holds the issue first, then
    // a comment whose changelog records the description change.
    val changed = data(call("POST", "/issue/1/checklist", "checked=true&index=1", page))
    assertEquals("- [ ] one\n- [x] two", changed.get(0).get("description").asText)
    assertEquals("description", changed.get(1).get("changelog").get(0).get("field").asText)
  }

  @Test def theCommentsShownFirstAreTheUnreadOnes(): Unit = {
    add("&summary=Crash")
    call("POST", "/api/v2/issues/DEMO-1/comments", "content=one", admin)
    // Reads as dev, who has not yet seen the comments; each call is expected to mark the comments
    // it shows as read.
    def initial(query: String = "") = get(s"/issue/1/comments/initial$query", devPage).get("data").get("comments").elements.asScala
      .map(_.get("comment").get("content").asText).toList
    assertEquals(List("one"), initial())
    call("POST", "/api/v2/issues/DEMO-1/comments", "content=two", admin)
    // one was shown by the earlier call, so only the new unread comment comes back.
    assertEquals(List("two"), initial())
    // With a keyword the test expects both comments, whether read or not.
    assertEquals(List("one", "two"), initial("?keyword=t"))
    assertEquals(2, get("/issue/1/comments?fromId=1&includeOrigin=true").get("data").get(0).size)
    assertEquals("<p>uno</p>\n", data(call("POST", "/comments/1/edit", "content=uno", page)).get("content").asText)
    call("POST", "/comments/2/delete", headers = page)
    assertEquals(1, get("/issue/1/comments").get("data").get(0).size)
  }

  @Test def attachmentsAreDownloadedAndRemovedWithAComment(): Unit = {
    val temp = upload("a.txt").json.get("id").get("value").asInt
    add(s"&summary=Crash&attachmentId=$temp")
    val download = call("GET", "/attachments/1/download", headers = page)
    assertEquals("bytes of a.txt", download.body)
    assertEquals("attachment; filename=\"a.txt\"", download.headers("content-disposition").head)
    app.addUser("outsider", 2)
    // outsider is not a member of DEMO, so the download is hidden behind 404.
    assertEquals(404, call("GET", "/attachments/1/download", headers = Map("Cookie" -> app.login("outsider", "pw"))).status)
    assertEquals(200, call("POST", "/issue/1/attachments/1/delete", headers = page).status)
    // Removing the attachment leaves a comment whose changelog keeps the old file name.
    assertEquals("a.txt", get("/issue/1/comments").get("data").get(0).get(0).get("comment").get("changelog").get(0).get("originalValue").asText)
    // admin's earlier upload was used up by add; dev's first upload fills the cap of one, so the
    // second is refused.
    upload("b.txt", devPage)
    assertEquals(400, upload("c.txt", devPage).status)
  }
}
