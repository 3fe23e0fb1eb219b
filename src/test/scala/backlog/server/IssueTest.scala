/*
 * Drives the public issue API of a test app with Basic-auth headers: adding, finding, updating,
 * deleting and importing issues, comments with their notifications, and attachments built from
 * temporary uploads. The constructor runs afresh for each test, creating project DEMO with one
 * issue type and adding dev as a member, so add hard-codes project 1 and issue type 1. Searches
 * that depend on background work go through app.eventually. The cleanup service is called
 * directly, so the expiry setting can be checked without waiting.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class IssueTest {
  /**
   * Two temporary uploads are allowed, and an expiry of zero minutes means the cleanup call near
   * the end should drop every upload not yet used.
   */
  val app = new TestApp("backlog.temporaryAttachment.maxNum" -> "2", "backlog.temporaryAttachment.expiredMinutes" -> "0")
  import app.{ admin, call, data }

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  private val dev = app.addUser("dev", 2)
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)

  @After def stop(): Unit = app.stop()

  /**
   * summary is placed into the form unencoded, and more must begin with '&'.
   */
  private def add(summary: String, more: String = "", as: Map[String, String] = admin) =
    call("POST", "/api/v2/issues", s"projectId=1&issueTypeId=1&summary=$summary$more", as)

  /**
   * Pulls keyId from each element of a top-level JSON array, keeping the server's order.
   */
  private def keys(reply: app.Reply) = reply.json.elements.asScala.map(i => i.get("issue").get("issueKey").get("keyId").asInt).toList

  @Test def issuesAreAddedFoundUpdatedAndDeleted(): Unit = {
    val first = data(add("Crash", s"&description=crash+on+start&assigneeId=$dev&sendMail=true"))
    assertEquals("DEMO", first.get("issue").get("issueKey").get("projectKey").asText)
    // sendMail=true with an assignee is expected to mail dev.
    assertTrue(app.mails.exists(_.contains("To: dev@example.com")))
    add("Typo", "&priorityId=2")
    assertEquals(2, data(call("GET", "/api/v2/issues/DEMO-2", headers = admin)).get("issue").get("priorityId").get("id").asInt)
    assertEquals("Crash", data(call("GET", "/api/v2/issues/1", headers = admin)).get("issue").get("summary").asText)

    // Newest first: DEMO-2 before DEMO-1.
    assertEquals(List(2, 1), keys(call("GET", "/api/v2/issues?projectId=1", headers = admin)))
    assertEquals(List(2), keys(call("GET", "/api/v2/issues?projectId=1&condition.priority=2", headers = admin)))
    // Full-text search may lag behind the insert, so the query is retried until it finds DEMO-1.
    assertTrue(app.eventually(keys(call("GET", "/api/v2/issues?projectId=1&condition.query=crash", headers = admin)) == List(1)))
    assertEquals(2, call("GET", "/api/v2/issues/count?projectId=1", headers = admin).json.get("count").asInt)

    // assigneeId with an empty value clears the assignee; the comment text goes into the comment
    // that records the change.
    val updated = data(call("PATCH", "/api/v2/issues/DEMO-1", "statusId=2&assigneeId=&comment=working", admin))
    assertEquals(2, updated.get("issue").get("statusId").get("id").asInt)
    val comment = data(call("GET", "/api/v2/issues/DEMO-1/comments", headers = admin)).get(0).get("comment")
    // The change comment lists status before assigner and keeps dev as the old assignee.
    assertEquals(List("status", "assigner"), comment.get("changelog").elements.asScala.map(_.get("field").asText).toList)
    assertEquals("dev", comment.get("changelog").get(1).get("originalValue").asText)
    // Repeating the same status leaves nothing to apply, which is expected to give 400.
    assertEquals(400, call("PATCH", "/api/v2/issues/DEMO-1", "statusId=2", admin).status)

    assertEquals(403, call("DELETE", "/api/v2/issues/DEMO-2", headers = app.basic("dev", "pw")).status)
    assertEquals(200, call("DELETE", "/api/v2/issues/DEMO-2", headers = admin).status)
    assertEquals(404, call("GET", "/api/v2/issues/DEMO-2", headers = admin).status)
    // Key numbers are not reused after a delete, so the next issue after DEMO-2 was removed is
    // DEMO-3.
    assertEquals(3, data(add("Third")).get("issue").get("issueKey").get("keyId").asInt)
    call("POST", "/api/v2/projects", "name=Other&key=OTHER", admin)
    call("POST", "/api/v2/projects/OTHER/issueTypes", "name=Task&color=%23e30000", admin)
    val other = call("POST", "/api/v2/issues", "projectId=2&issueTypeId=2&summary=Other", admin)
    // Key numbers count per project, so the first issue in OTHER is OTHER-1.
    assertEquals("OTHER-1", data(other).get("issue").get("issueKey").get("projectKey").asText + "-" + data(other).get("issue").get("issueKey").get("keyId").asInt)
  }

  @Test def issuesAreValidatedAndGatedByRole(): Unit = {
    assertEquals(400, add("").status)
    // Issue type 9 does not exist in the project.
    assertEquals(400, call("POST", "/api/v2/issues", "projectId=1&issueTypeId=9&summary=x", admin).status)
    assertEquals("issueTypeId is required.", call("POST", "/api/v2/issues", "projectId=1&summary=x", admin).json.get("errors").get(0).get("message").asText)
    // User 99 does not exist.
    assertEquals(400, add("x", "&assigneeId=99").status)
    val reporter = app.addUser("reporter", 3)
    val viewer   = app.addUser("viewer", 4)
    List(reporter, viewer).foreach(id => call("POST", "/api/v2/projects/DEMO/users", s"userId=$id", admin))
    // The role number passed to addUser decides the outcome: the user added with 3 may add issues,
    // the one added with 4 may not.
    assertEquals(200, add("ByReporter", as = app.basic("reporter", "pw")).status)
    assertEquals(403, add("ByViewer", as = app.basic("viewer", "pw")).status)
    // The reporter may add issues but is refused when editing DEMO-1.
    assertEquals(403, call("PATCH", "/api/v2/issues/DEMO-1", "summary=Changed", app.basic("reporter", "pw")).status)
    // Only admin is allowed on the import route.
    assertEquals(403, call("POST", "/api/v2/issues/import", "projectId=1&issueTypeId=1&summary=x", app.basic("dev", "pw")).status)
  }

  @Test def importsKeepCreatorUpdaterAndTimesAndSendNoMail(): Unit = {
    // Import takes the creator and creation time from the form instead of from the caller.
    val imported = data(call("POST", "/api/v2/issues/import",
      s"projectId=1&issueTypeId=1&summary=Old&assigneeId=$dev&createdUserId=$dev&created=2020-01-02T03:04:05Z", admin)).get("issue")
    assertEquals(dev, imported.get("createdUserId").get("value").asInt)
    assertEquals("2020-01-02T03:04:05Z", imported.get("created").asText)
    val changed = data(call("PATCH", "/api/v2/issues/DEMO-1/import", s"summary=Older&updatedUserId=$dev&updated=2021-01-01T00:00:00Z", admin)).get("issue")
    assertEquals("2021-01-01T00:00:00Z", changed.get("updated").asText)
    assertEquals(dev, changed.get("updatedUserId").get("value").asInt)
    // Neither import call sends mail, even though an assignee is set.
    assertEquals(Nil, app.mails)

    // Recording a view and then reading the list returns the issue with its latest summary.
    call("POST", "/api/v2/users/myself/recentlyViewedIssues", "issueIdOrKey=DEMO-1", admin)
    assertEquals("Older", call("GET", "/api/v2/users/myself/recentlyViewedIssues", headers = admin).json.get(0).get("issue").get("issue").get("summary").asText)
  }

  @Test def commentsNotifyTheirUsers(): Unit = {
    add("Crash")
    val developer = app.basic("dev", "pw")
    assertEquals(400, call("POST", "/api/v2/issues/DEMO-1/comments", "content=", admin).status)
    // Posting with notifiedUserId returns the comment together with its notifications.
    val first = data(call("POST", "/api/v2/issues/DEMO-1/comments", s"content=one&notifiedUserId=$dev", admin))
    val id    = first.get("comment").get("id").get("value").asInt
    assertEquals("dev", first.get("notifications").get(0).get("receiver").get("userId").asText)
    call("POST", "/api/v2/issues/DEMO-1/comments", "content=two", admin)
    assertEquals(2, data(call("GET", "/api/v2/issues/DEMO-1/comments/count", headers = admin)).asInt)
    // count=1 yields only the newest comment.
    assertEquals(List("two"), data(call("GET", "/api/v2/issues/DEMO-1/comments?count=1", headers = admin)).elements.asScala.map(_.get("comment").get("content").asText).toList)
    // The cursor starts at the given comment id, includeOrigin keeps that comment, and results run
    // oldest first.
    assertEquals(List("one", "two"), data(call("GET", s"/api/v2/issues/DEMO-1/comments/cursor?fromId=$id&includeOrigin=true", headers = admin))
      .elements.asScala.map(_.get("comment").get("content").asText).toList)
    assertEquals("uno", data(call("PATCH", s"/api/v2/issues/DEMO-1/comments/$id", "content=uno", admin)).get("comment").get("content").asText)
    assertEquals("uno", data(call("GET", s"/api/v2/issues/DEMO-1/comments/$id", headers = admin)).get("comment").get("content").asText)

    // dev's single unread notification comes from the first comment.
    assertEquals(1, call("GET", "/api/v2/notifications/count", headers = developer).json.get("count").asInt)
    // The status is not checked; the count below shows that dev's notification of user 1 was
    // added, making two.
    call("POST", s"/api/v2/issues/DEMO-1/comments/$id/notifications", "notifiedUserId=1", developer)
    assertEquals(2, data(call("GET", s"/api/v2/issues/DEMO-1/comments/$id/notifications", headers = admin)).size)
    // Notifying a user who does not exist is a bad request.
    assertEquals(400, call("POST", s"/api/v2/issues/DEMO-1/comments/$id/notifications", "notifiedUserId=99", admin).status)
  }

  @Test def attachmentsComeFromTemporaryUploads(): Unit = {
    def upload(name: String, as: Map[String, String] = admin) =
      call("POST", s"/api/v2/space/attachment?filename=$name", "bytes of " + name, as + ("Content-Type" -> "application/octet-stream"))
    val temp = upload("a.txt").json.get("id").get("value").asInt
    val kept = upload("b.txt").json.get("id").get("value").asInt
    // admin already holds two temporary uploads, the configured cap.
    assertEquals(400, upload("c.txt").status)
    // dev's own upload is still accepted, so the cap is counted per user.
    assertEquals(200, upload("d.txt", app.basic("dev", "pw")).status)
    // Id 3 is dev's upload, so admin cannot attach it.
    assertEquals(404, add("Foreign", "&attachmentId=3").status)

    add("With file", s"&attachmentId=$temp")
    val attachment = data(call("GET", "/api/v2/issues/DEMO-1/attachments", headers = admin)).get(0)
    val id         = attachment.get("id").get("value").asInt
    assertEquals("a.txt", data(call("GET", s"/api/v2/issues/DEMO-1/attachments/$id", headers = admin)).get("name").asText)
    assertEquals("bytes of a.txt", call("GET", s"/api/v2/issues/DEMO-1/attachments/$id/download", headers = admin).body)
    // "bytes of a.txt" is 9 + 5 = 14 bytes, and it is the only stored attachment.
    assertEquals(14L, call("GET", "/api/v2/space/diskUsage", headers = admin).json.get("diskUsages").get(0).get("size").asLong)
    assertEquals(200, call("DELETE", s"/api/v2/issues/DEMO-1/attachments/$id", headers = admin).status)
    assertEquals(0, data(call("GET", "/api/v2/issues/DEMO-1/attachments", headers = admin)).size)
    val removal = data(call("GET", "/api/v2/issues/DEMO-1/comments", headers = admin)).get(0).get("comment")
    // Deleting the attachment writes a comment whose changelog keeps the file name.
    assertEquals("a.txt", removal.get("changelog").get(0).get("originalValue").asText)

    // Runs the cleanup directly; with the zero-minute expiry the unused b.txt upload is removed.
    app.await(app(classOf[backlog.application.api.temp.TemporaryAttachmentApplicationService]).cleanup())
    assertEquals(404, add("Expired", s"&attachmentId=$kept").status)
  }
}
