/*
 * Drives a test app over HTTP and checks webhook deliveries against a loopback server that records
 * each request's path and body. It also checks the job that turns mail files dropped into a
 * watched directory into issues. Deliveries and mail handling run as queued jobs, so every check
 * on their effects waits with app.eventually on the histories, the recorded requests or the job
 * statuses. Each test gets a fresh app, receiver, inbox and DEMO project with dev as a member, and
 * the After method stops both servers.
 */
package backlog.domain.model

import java.net.{ InetAddress, InetSocketAddress }
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

import backlog.application.job.{ IssuePostMailJob, RequestWebhookJob }
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.job.{ JobContext, JobQueueId, JobQueueRepository, JobQueueStatus, JobService }
import backlog.domain.model.webhook.WebhookExecutionHistoryRepository
import backlog.server.TestApp
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** Webhook settings and deliveries to a receiver on this machine, and issues from incoming mail. */
class WebhookTest {
  /**
   * The temporary directory becomes the app's mail inbox, and the 50 ms poll setting keeps the
   * waits for queued jobs short.
   */
  private val inbox = Files.createTempDirectory("inbox")
  val app = new TestApp("mail.inDir" -> inbox.toString, "job.pollMillis" -> "50")
  import app.{ admin, call, data }

  /**
   * The handler runs on the server's threads while tests read from the test thread, so the queue
   * is a concurrent one; entries keep their arrival order.
   */
  private val received = new ConcurrentLinkedQueue[(String, String)]()
  /**
   * Port 0 lets the system pick a free port on the loopback address, and the URL below reads that
   * port back.
   */
  private val receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  receiver.createContext("/", { e =>
    received.add(e.getRequestURI.getPath -> new String(e.getRequestBody.readAllBytes, "UTF-8"))
    // Status 202 with length -1 answers with no response body; the histories must then show 202.
    e.sendResponseHeaders(202, -1)
    e.close()
  })
  receiver.start()
  private val url       = s"http://${receiver.getAddress.getHostString}:${receiver.getAddress.getPort}"
  private val histories = app(classOf[WebhookExecutionHistoryRepository]).histories
  private val queues    = app(classOf[JobQueueRepository]).queues
  private val webhooks  = "/api/v2/projects/DEMO/webhooks"

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  private val dev = app.addUser("dev", 2)
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)

  @After def stop(): Unit = { receiver.stop(0); app.stop() }

  /**
   * Request paths in arrival order, which tell which webhook got each delivery.
   */
  private def paths = received.asScala.map(_._1).toList

  @Test def activitiesAreSentToTheWebhooksThatTakeThem(): Unit = {
    val all = data(call("POST", webhooks, s"name=all&hookUrl=$url/all&allEvent=true", admin)).get("webhook").get("id").get("value").asInt
    // The duplicated activity type id collapses to one event. This hook takes only that type, and
    // the wiki page created at the end of the test falls under it.
    val wiki = data(call("POST", webhooks, s"name=wiki&hookUrl=$url/wiki&activityTypeIds=5&activityTypeIds=5", admin)).get("webhook")
    assertEquals(1, wiki.get("events").size)
    assertEquals(403, call("GET", webhooks, headers = app.basic("dev", "pw")).status)
    assertEquals(400, call("POST", webhooks, s"name=x&hookUrl=ftp://host/", admin).status)
    // A hook with neither allEvent nor any activity type is refused.
    assertEquals(400, call("POST", webhooks, s"name=x&hookUrl=$url/x", admin).status)

    call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=First", admin)
    // Exactly one history must appear, so the wiki hook ignores issue creation.
    assertTrue(app.eventually(histories.all.size == 1))
    assertEquals(List("/all"), paths)
    val history = histories.all.head
    // The stored history holds the receiver's status and exactly the body the receiver got.
    assertEquals((Some(202), Some(received.peek()._2)), (history.statusCode, history.requestBody))
    assertEquals(List(Some(webhook.WebhookId(all)), ActivityType.IssueCreated), List(history.webhookId, history.activityType))
    assertEquals("First", app.injector.getInstance(classOf[backlog.server.WebServer]).json.readTree(received.peek()._2)
      .get("content").get("summary").asText)

    // The deleted hook is gone for updates too. The later wiki page reaches only the wiki hook,
    // which gives two histories and the paths /all then /wiki.
    assertEquals(200, call("DELETE", s"$webhooks/$all", headers = admin).status)
    assertEquals(404, call("PATCH", s"$webhooks/$all", "name=again", admin).status)
    call("POST", "/api/v2/wikis", "projectId=1&name=Home&content=hi", admin)
    assertTrue(app.eventually(histories.all.size == 2))
    assertEquals(List("/all", "/wiki"), paths)
  }

  @Test def aCommentsEventListsItsNotifiedUsers(): Unit = {
    call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=First", admin)
    call("POST", webhooks, s"name=all&hookUrl=$url/all&allEvent=true", admin)
    call("POST", "/api/v2/issues/DEMO-1/comments", s"content=look&notifiedUserId=$dev", admin)
    assertTrue(app.eventually(received.size == 1))
    val notified = app(classOf[backlog.server.WebServer]).json.readTree(received.peek()._2).get("notifications")
    assertEquals(List("dev"), notified.elements.asScala.map(_.get("receiver").get("userId").asText).toList)
  }

  @Test def aFailedSendIsRecordedWithoutAResult(): Unit = {
    call("POST", webhooks, s"name=all&hookUrl=$url/all&allEvent=true", admin)
    // Stopping the receiver makes the delivery fail, but a history is still written, with neither
    // a status nor a body.
    receiver.stop(0)
    call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=First", admin)
    assertTrue(app.eventually(histories.all.size == 1))
    assertEquals((None, None), (histories.all.head.statusCode, histories.all.head.requestBody))
  }

  @Test def testEventsCarrySampleDataOfEveryType(): Unit = {
    val types = (1 to 26).map(ActivityType(_))
    assertEquals(403, call("POST", s"$webhooks/test", s"hookUrl=$url/test&activityTypeId=1", app.basic("dev", "pw")).status)
    types.foreach(t => call("POST", s"$webhooks/test", s"hookUrl=$url/test&activityTypeId=${t.value}", admin))
    // Waits until no webhook job is still queued and 25 of the 26 types have arrived. The
    // histories then lack PullRequestDeleted, and test sends carry no webhook id.
    assertTrue(app.eventually(queues.filter(_.name == RequestWebhookJob.name).forall(_.status != JobQueueStatus.Queued)) && received.size == 25)
    assertEquals(List(None), histories.all.map(_.webhookId).distinct)
    assertEquals(types.filterNot(_ == ActivityType.PullRequestDeleted).toSet, histories.all.map(_.activityType).toSet)
  }

  @Test def anIncomingMailAddsTheIssueOfItsSenderInTheProjectItNames(): Unit = {
    app.addUser("out", 2)
    val drafts = Files.createTempDirectory("drafts")
    // Each mail is written in a separate directory and then moved in, so it shows up in the inbox
    // complete.
    def mail(name: String, from: String, to: String) = Files.move(Files.write(drafts.resolve(name),
      s"From: $from\nTo: $to\nSubject: =?UTF-8?B?UHJpbnRlciDinJM=?=\n\nIt jams.\n".getBytes("UTF-8")), inbox.resolve(name))
    mail("1.eml", "Admin <admin@example.com>", "demo@mail.test")
    mail("2.eml", "nobody@example.com", "demo@mail.test")
    mail("3.eml", "admin@example.com", "other@mail.test")
    mail("4.eml", "out@example.com", "demo@mail.test")
    // Counts mail jobs whose status id is above Running's, which the test takes as finished; all
    // four mails must get there.
    assertTrue(app.eventually(queues.filter(_.name == IssuePostMailJob.name).count(_.status.id > JobQueueStatus.Running.id) == 4))
    val issues = call("GET", "/api/v2/issues?projectId=1", headers = admin).json.elements.asScala.map(_.get("issue")).toList
    assertEquals(List(("Printer ✓", "It jams.", 1)), issues.map(i => (i.get("summary").asText, i.get("description").asText,
      i.get("createdUserId").get("value").asInt)))
    assertEquals(JobQueueStatus.FinishedSuccess :: List.fill(3)(JobQueueStatus.FinishedFailure),
      queues.filter(_.name == IssuePostMailJob.name).map(_.status))
    // Handled mails leave the inbox, whose only remaining entry is named received.
    assertEquals(List("received"), Files.list(inbox).iterator.asScala.map(_.getFileName.toString).toList)
    app(classOf[JobService]).queueJob(IssuePostMailJob.name, JobContext(JobQueueId.undefined,
      Map(IssuePostMailJob.PARAM_ENVELOPE_RECIPIENT_ADDRESS -> "demo@mail.test"),
      Map(IssuePostMailJob.PARAM_MAIL_SOURCE -> "From: admin@example.com\nTo: team@mail.test\nSubject: Copy\n\nx\n".getBytes)))
    assertTrue(app.eventually(queues.filter(_.name == IssuePostMailJob.name).count(_.status == JobQueueStatus.FinishedSuccess) == 2))
  }
}
