/*
 * Starts the server with its git folder on a fresh temporary directory and seeds it with project
 * DEMO, issue type Bug, members dev and rep, and issue DEMO-1. Each test then drives the
 * repository, pull request, comment, attachment, star, notification and page endpoints over HTTP.
 * JUnit builds a new instance for every test method, so each test gets its own server and temp
 * folders, and stop shuts the server down afterwards. Requests go out either with a Basic header
 * or with page cookies from app.login.
 */
package backlog.server

import java.nio.file.Files

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** Git repositories read from the Git host stand-in, and their pull requests with comments, attachments, stars and notifications. */
class PullRequestTest {
  /**
   * Two entries end in .git and one does not; the repository list holds only app and lib, and
   * notes answers 404.
   */
  private val git = Files.createTempDirectory("git")
  List("DEMO/app.git", "DEMO/lib.git", "DEMO/notes").foreach(f => Files.createDirectories(git.resolve(f)))
  /**
   * TestApp writes these settings as system properties before it starts the server, so the folder
   * must exist by now.
   */
  val app = new TestApp("git.folder" -> git.toString)
  import app.{ admin, call, data }

  // As the first project, DEMO also answers to id 1 (see projects/1 further down), and Bug becomes
  // issue type 1; %23 is the form-encoded '#'.
  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  /**
   * addUser returns the new numeric id; dev may read repositories, while rep, with role 3, gets
   * 403.
   */
  private val dev   = app.addUser("dev", 2)
  private val developer = app.basic("dev", "pw")
  private val rep   = app.addUser("rep", 3)
  List(dev, rep).foreach(id => call("POST", "/api/v2/projects/DEMO/users", s"userId=$id", admin))
  // The only issue, so it has id 1 and key DEMO-1; every issueId=1 below refers to it.
  call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Crash", admin)

  private val pullRequests = "/api/v2/projects/DEMO/git/repositories/app/pullRequests"

  /**
   * Every pull request has summary Fix, base main and branch fix and is sent by dev; form must
   * begin with '&' because it is appended to that fixed body.
   */
  private def add(form: String, repo: String = "app") =
    call("POST", s"/api/v2/projects/DEMO/git/repositories/$repo/pullRequests", "summary=Fix&base=main&branch=fix" + form, developer)

  /**
   * Keeps the order of the reply's data array, so the assertions below also check list order.
   */
  private def numbers(reply: app.Reply) = data(reply).elements.asScala.map(_.get("pullRequest").get("number").asInt).toList

  @After def stop(): Unit = app.stop()

  /**
   * Dev's recent issues, watch list and notifications each gain DEMO-1 from the page visit,
   * watching and notified comment below. Once the issue is deleted, all three must be empty and
   * the pull request's issue link null.
   */
  @Test def aDeletedIssueLeavesTheListsThatNamedIt(): Unit = {
    val devPage = Map("Cookie" -> app.login("dev", "pw"))
    call("GET", "/issue/1/comments/initial", headers = devPage)
    call("POST", "/api/v2/watchings", "issueIdOrKey=DEMO-1", developer)
    call("POST", "/api/v2/issues/DEMO-1/comments", s"content=look&notifiedUserId=$dev", admin)
    add("&issueId=1")
    assertEquals(200, call("DELETE", "/api/v2/issues/DEMO-1", headers = admin).status)
    // The globalbar lists are pages and notifications is an API call, so each request carries both
    // the session cookie and the Basic header.
    val lists = List("/globalbar/recentIssues", "/globalbar/watches", "/api/v2/notifications").map(call("GET", _, headers = devPage ++ developer))
    assertEquals(List((200, 0), (200, 0), (200, 0)), lists.map(reply => (reply.status, reply.json.size)))
    // The notification page must still render after the issue behind a notification is gone.
    assertEquals(200, call("GET", "/globalbar/notifications", headers = devPage).status)
    assertTrue(data(call("GET", pullRequests, headers = developer)).get(0).get("issue").isNull)
    assertTrue(data(call("GET", pullRequests + "/1", headers = developer)).get("pullRequest").get("issueId").isNull)
  }

  @Test def repositoriesComeFromTheGitHost(): Unit = {
    val repos = data(call("GET", "/api/v2/projects/DEMO/git/repositories", headers = developer))
    assertEquals(List("app", "lib"), repos.elements.asScala.map(_.get("gitRepository").get("name").asText).toList)
    // Repository id 2 is lib, the second one found, and its SSH URL is git@localhost: followed by
    // the project key and folder.
    assertEquals("git@localhost:DEMO/lib.git", data(call("GET", "/api/v2/projects/1/git/repositories/2", headers = developer)).get("sshUrl").asText)
    assertEquals(403, call("GET", "/api/v2/projects/DEMO/git/repositories/app", headers = app.basic("rep", "pw")).status)
    assertEquals(404, call("GET", "/api/v2/projects/DEMO/git/repositories/notes", headers = developer).status)
    // Created after the server started, web is picked up on the next request and given id 3, after
    // app and lib.
    Files.createDirectories(git.resolve("DEMO/web.git"))
    assertEquals(3, data(call("GET", "/api/v2/projects/DEMO/git/repositories/web", headers = admin)).get("gitRepository").get("id").get("value").asInt)
    val page = data(call("GET", "/projects/DEMO", headers = Map("Cookie" -> app.login("dev", "pw"))))
    assertTrue(page.get("projectNavDto").get("useGit").asBoolean)
  }

  /**
   * app and lib keep separate counters: lib's first pull request is 1, and app's first is also 1.
   */
  @Test def pullRequestsAreNumberedPerRepository(): Unit = {
    // Uploads space attachment 1, which the next app pull request takes over.
    call("POST", "/api/v2/space/attachment?filename=a.txt", "bytes of a", developer + ("Content-Type" -> "application/octet-stream"))
    assertEquals(1, data(add("", "lib")).get("pullRequest").get("number").asInt)
    val first = data(add("&issueId=1&assigneeId=1&attachmentId=1"))
    assertEquals(List(1, "Crash"), List(first.get("pullRequest").get("number").asInt, first.get("issue").get("issue").get("summary").asText))
    // Issue 9 does not exist, and stranger is not a DEMO member, so both requests are refused.
    // Neither uses up a number: the next one is still 2.
    assertEquals(400, add("&issueId=9").status)
    assertEquals(400, add(s"&assigneeId=${app.addUser("stranger", 2)}").status)
    assertEquals(2, data(add("")).get("pullRequest").get("number").asInt)
    // Newest first, so 2 comes before 1.
    assertEquals(List(2, 1), numbers(call("GET", pullRequests + "?statusId=1", headers = developer)))
    assertEquals(List(1), numbers(call("GET", pullRequests + "?issueId=1&assigneeId=1", headers = developer)))
    // offset=1 skips dev's newest pull request (2), leaving 1.
    assertEquals(List(1), numbers(call("GET", pullRequests + s"?createdUserId=$dev&offset=1", headers = developer)))
    assertEquals(2, data(call("GET", pullRequests + "/count", headers = developer)).asInt)
    assertEquals(0, data(call("GET", pullRequests + "/count?statusId=2", headers = developer)).asInt)

    // The empty issueId clears the link, and comment=why is stored as a comment carrying the
    // change log.
    val updated = data(call("PATCH", pullRequests + "/1", s"summary=Fix+it&assigneeId=$dev&issueId=&comment=why", developer)).get("pullRequest")
    assertEquals(List("Fix it", dev.toString, "true"), List(updated.get("summary").asText, updated.get("assigneeId").get("value").asText,
      updated.get("issueId").isNull.toString))
    val comment = data(call("GET", pullRequests + "/1/comments", headers = developer)).get(0).get("comment")
    assertEquals("why", comment.get("content").asText)
    // The change log names one entry per changed field, in this order; an assignee change is
    // logged as assigner.
    assertEquals(List("summary", "issue", "assigner"), comment.get("changeLog").elements.asScala.map(_.get("field").asText).toList)

    assertEquals("a.txt", data(call("GET", pullRequests + "/1/attachments", headers = developer)).get(0).get("name").asText)
    assertEquals("a.txt", data(call("GET", pullRequests + "/1/attachments/1", headers = developer)).get("name").asText)
    // Attachment 1 belongs to pull request 1, so looking it up under 2 answers 404.
    assertEquals(404, call("GET", pullRequests + "/2/attachments/1", headers = developer).status)
    assertEquals("bytes of a", call("GET", pullRequests + "/1/attachments/1/download", headers = developer).body)
    assertEquals(200, call("DELETE", pullRequests + "/1/attachments/1", headers = developer).status)
    // After the delete, the download answers 404.
    assertEquals(404, call("GET", pullRequests + "/1/attachments/1/download", headers = developer).status)
  }

  @Test def commentsAreEditedByTheirAuthorOnly(): Unit = {
    add("")
    // notifiedUserId=1 is the admin, listed by login ID; '+' decodes to a space, so the stored
    // content is "Looks good?".
    val comment = data(call("POST", pullRequests + "/1/comments", "content=Looks+good?&notifiedUserId=1", developer))
    assertEquals(List("admin"), comment.get("notifications").elements.asScala.map(_.get("receiver").get("userId").asText).toList)
    // Empty content is refused.
    assertEquals(400, call("POST", pullRequests + "/1/comments", "content=", developer).status)
    call("POST", pullRequests + "/1/comments", "content=two", admin)
    assertEquals(2, data(call("GET", pullRequests + "/1/comments/count", headers = developer)).asInt)
    // count=1 returns the newest comment only, which is the admin's "two".
    assertEquals(List("two"), data(call("GET", pullRequests + "/1/comments?count=1", headers = developer)).elements.asScala.map(_.get("comment").get("content").asText).toList)
    assertEquals("Looks good", data(call("PATCH", pullRequests + "/1/comments/1", "content=Looks+good", developer)).get("comment").get("content").asText)
    // Only the author may edit: the admin gets 403 on dev's comment.
    assertEquals(403, call("PATCH", pullRequests + "/1/comments/1", "content=mine", admin).status)
    // Comment 1 belongs to pull request 1, so addressing it under 2 answers 404.
    assertEquals(404, call("PATCH", pullRequests + "/2/comments/1", "content=x", developer).status)
  }

  @Test def starsGoToTheAuthors(): Unit = {
    add("")
    call("POST", pullRequests + "/1/comments", "content=hi", admin)
    val star = data(call("POST", "/api/v2/stars", "pullRequestId=1&comment=nice", admin)).get("star")
    assertEquals(List(dev.toString, "http://127.0.0.1:8080/git/DEMO/app/pullRequests/1"), List(star.get("receiverId").get("value").asText, star.get("url").asText))
    // Comment 1 was written by the admin (user 1), so the star dev gives it goes to the admin.
    assertEquals(1, data(call("POST", "/api/v2/stars", "pullRequestCommentId=1", developer)).get("star").get("receiverId").get("value").asInt)
    assertEquals(1, data(call("GET", pullRequests + "/1", headers = developer)).get("stars").size)
    assertEquals(1, data(call("GET", pullRequests + "/1/comments", headers = developer)).get(0).get("stars").size)
    // rep cannot star in DEMO and gets 403.
    assertEquals(403, call("POST", "/api/v2/stars", "pullRequestId=1", app.basic("rep", "pw")).status)
  }

  @Test def theIssuePageListsItsPullRequests(): Unit = {
    // Only the lib pull request names issue 1, so the issue page lists lib alone.
    add("&issueId=1", "lib")
    add("")
    val cookies = Map("Cookie" -> app.login("dev", "pw"))
    val list    = data(call("GET", "/projects/DEMO/issues/1/pullRequests", headers = cookies))
    assertEquals(List("lib"), list.elements.asScala.map(_.get("gitRepository").get("name").asText).toList)
    // Issue 2 does not exist; the page answers an empty list.
    assertEquals(0, data(call("GET", "/projects/1/issues/2/pullRequests", headers = cookies)).size)
  }

  @Test def notificationsAndTheDashboardShowThePullRequests(): Unit = {
    // Creating the pull request notifies the admin once, and the update with a comment notifies
    // again.
    add("&notifiedUserId=1")
    call("PATCH", pullRequests + "/1", "comment=see&notifiedUserId=1", developer)
    val notifications = call("GET", "/api/v2/notifications", headers = admin).json.elements.asScala.toList
    // Newest first: the update carries comment "see", while the creation has no comment, which can
    // come back missing or JSON null; both show as "-".
    assertEquals(List("see", "-"), notifications.map(n => Option(n.get("pullRequestComment")).filterNot(_.isNull).fold("-")(_.get("comment").get("content").asText)))
    assertEquals(List(1, 1), notifications.map(_.get("pullRequest").get("pullRequest").get("number").asInt))
    // Both notifications are still unread.
    assertEquals(2, call("GET", "/api/v2/notifications/count?alreadyRead=false", headers = admin).json.get("count").asInt)
    val dashboard = call("GET", "/dashboard", headers = Map("Cookie" -> app.login("dev", "pw"))).json
    assertEquals(List(1), dashboard.get("myPullRequests").elements.asScala.map(_.get("pullRequest").get("number").asInt).toList)
  }
}
