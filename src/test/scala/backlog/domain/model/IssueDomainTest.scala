/*
 * Drives the HTTP API of a TestApp as admin, and in places writes straight into repository tables.
 * JUnit builds a new instance per test, so every test starts from a fresh app holding project DEMO
 * (id 1), issue type Bug (id 1) and issue DEMO-1, and the @After method stops it. The tests check
 * that custom fields need a licence that allows them and validate their items and values, that
 * shared files link only within their project, that only project members see stars on wiki pages,
 * and that indexing caps comment text and deletion unindexes.
 */
package backlog.domain.model

import java.time.ZonedDateTime

import backlog.application.job.{ DeleteSolrIssueIndexJob, IndexingIssueJob, UnIndexingIssueJob }
import backlog.domain.model.issue.{ Comment, CommentId, CommentRepository, IssueId }
import backlog.domain.model.licence.{ Licence, LicenceRepository }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId, SharedFileRepository }
import backlog.domain.model.space.SpaceId
import backlog.server.TestApp
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** What issues carry beyond their own fields: custom fields behind their licence, shared files, wiki pages; and indexing. */
class IssueDomainTest {
  val app = new TestApp
  import app.{ admin, call, data }
  /**
   * A plain IOContext: direct table writes are kept, with no rollback.
   */
  private implicit val io = app(classOf[IOContextProvider]).get()

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  // %23 is the URL-encoded '#', so the colour is #e30000.
  call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
  call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Crash", admin)
  private val api = "/api/v2/projects/DEMO/customFields"

  @After def stop(): Unit = app.stop()

  private def allowCustomFields(): Unit =
    // Replaces the space's free licence with one whose attribute flag is set; without it custom
    // field requests are refused, as the first test shows.
    app.await(app(classOf[LicenceRepository]).update(Licence.free(SpaceId(1)).copy(attribute = true)))

  @Test def theFreeLicenceRefusesCustomFields(): Unit = {
    val refused = call("POST", api, "typeId=1&name=Env", admin)
    assertEquals("current plan is not customField available.", refused.json.get("message").asText)
    assertEquals(0, data(call("GET", api, headers = admin)).size)
  }

  @Test def customFieldsOfEveryKind(): Unit = {
    allowCustomFields()
    // Creates one field per typeId 1 to 8, so ids(i) belongs to typeId i+1: ids(2) is the number
    // field limited to 1..9, and ids(4) is the single list with items a and b.
    val kinds = List("typeId=1&name=Text", "typeId=2&name=Area", "typeId=3&name=Number&min=1&max=9&unit=kg", "typeId=4&name=Date&min=2026-01-01",
      "typeId=5&name=Single&items=a&items=b", "typeId=6&name=Multi&items=a", "typeId=7&name=Check&items=a&allowInput=true", "typeId=8&name=Radio&items=a")
    val ids = kinds.map(k => data(call("POST", api, k, admin)).get("id").get("value").asInt)
    assertEquals(8, data(call("GET", api, headers = admin)).size)
    assertEquals(2, call("GET", s"/api/v2/customFields?id=${ids(0)}&id=${ids(1)}", headers = admin).json.size)
    // A second field named Text, and a number field whose min exceeds its max, are both rejected
    // with 400.
    assertEquals(400, call("POST", api, "typeId=1&name=Text", admin).status)
    assertEquals(400, call("POST", api, "typeId=3&name=Bad&min=5&max=1", admin).status)

    assertEquals("Renamed", data(call("PATCH", s"$api/${ids(0)}", "name=Renamed&description=d", admin)).get("name").asText)
    // Raising min to 10 would pass the field's max of 9.
    assertEquals(400, call("PATCH", s"$api/${ids(2)}", "min=10", admin).status)
    val single = ids(4)
    // New item c is appended after a and b, and the items are then addressed as 1, 2 and 3 in that
    // order.
    assertEquals(List("a", "b", "c"), data(call("POST", s"$api/$single/items", "name=c", admin)).get("items").elements.asScala.map(_.get("label").asText).toList)
    assertEquals("B", data(call("PATCH", s"$api/$single/items/2", "name=B", admin)).get("items").get(1).get("label").asText)
    // The text field has no items to rename.
    assertEquals(400, call("PATCH", s"$api/${ids(0)}/items/1", "name=x", admin).status)
    call("DELETE", s"$api/$single/items/1", headers = admin)
    call("DELETE", s"$api/$single/items/2", headers = admin)
    // After items 1 and 2 are gone, deleting item 3 is refused.
    assertEquals(400, call("DELETE", s"$api/$single/items/3", headers = admin).status)

    // 99 is above the max of 9; the count of 1 shows the rejected issue was not stored.
    assertEquals(400, call("POST", "/api/v2/issues", s"projectId=1&issueTypeId=1&summary=x&customField_${ids(2)}=99", admin).status)
    assertEquals(1, call("GET", "/api/v2/issues/count?projectId=1", headers = admin).json.get("count").asInt)
    val issue = call("POST", "/api/v2/issues", s"projectId=1&issueTypeId=1&summary=x&customField_${ids(2)}=4&customField_$single=3", admin)
    val id    = data(issue).get("issue").get("id").get("value").asInt
    // One query filters the number field from 3, the other filters the list field by x or 3; each
    // must return only the new issue, which holds 4 and item 3.
    for (query <- List(s"customField_${ids(2)}_2_1_RangeBegin=3", s"customField_${single}_4_1=x&customField_${single}_4_1=3"))
      assertEquals(List(id), call("GET", s"/api/v2/issues?projectId=1&$query", headers = admin)
        .json.elements.asScala.map(_.get("issue").get("id").get("value").asInt).toList)
    call("PATCH", s"$api/${ids(2)}", "required=true", admin)
    // Once the number field is required, an issue without it is rejected.
    assertEquals(400, call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=y", admin).status)
    assertEquals(200, call("DELETE", s"$api/${ids(2)}", headers = admin).status)
    assertEquals(404, call("GET", s"$api/${ids(2)}", headers = admin).status)
  }

  @Test def sharedFilesLinkToIssuesOfTheirProject(): Unit = {
    val files = app(classOf[SharedFileRepository]).files
    files.put(SharedFile(SharedFileId(1), ProjectId(1), "/", "spec.txt", Some(space.UserId(1)), None, ZonedDateTime.now()))
    files.put(SharedFile(SharedFileId(2), ProjectId(2), "/", "other.txt", Some(space.UserId(1)), None, ZonedDateTime.now()))
    // File 2 belongs to project 2, so linking it to DEMO-1 gives 404.
    assertEquals(404, call("POST", "/api/v2/issues/DEMO-1/sharedFiles", "fileId=2", admin).status)
    assertEquals("spec.txt", data(call("POST", "/api/v2/issues/DEMO-1/sharedFiles", "fileId=1", admin)).get(0).get("sharedFile").get("name").asText)
    assertEquals(1, data(call("GET", "/api/v2/issues/DEMO-1/sharedFiles", headers = admin)).size)
    assertEquals("admin", data(call("GET", "/api/v2/issues/DEMO-1/sharedFiles/1", headers = admin)).get("createdUser").get("userId").asText)
    assertEquals(200, call("DELETE", "/api/v2/issues/DEMO-1/sharedFiles/1", headers = admin).status)
    // Unlinking the same file a second time gives 404.
    assertEquals(404, call("DELETE", "/api/v2/issues/DEMO-1/sharedFiles/1", headers = admin).status)
  }

  @Test def wikiPagesTakeStars(): Unit = {
    app(classOf[wiki.WikiRepository]).wikis.put(wiki.Wiki.create(space.SpaceId(1), ProjectId(1), "Home", Some("text"), Some(space.UserId(1))).copy(id = wiki.WikiId(1)))
    val dev = app.addUser("dev", 2)
    call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)
    assertEquals(1, data(call("POST", "/api/v2/stars", "wikiId=1", app.basic("dev", "pw"))).get("star").get("receiverId").get("value").asInt)
    assertEquals(1, data(call("GET", "/api/v2/wikis/1/stars", headers = admin)).size)
    app.addUser("outsider", 2)
    // outsider is in no project, so the stars are hidden as not found rather than refused.
    assertEquals(404, call("GET", "/api/v2/wikis/1/stars", headers = app.basic("outsider", "pw")).status)
  }

  @Test def indexingKeepsCommentsUpToTheCapAndDeletionUnindexes(): Unit = {
    val comments = app(classOf[CommentRepository]).comments
    val cap      = FullTextSearchService.commentIndexingMaxCharLength
    // Adds comments of about 60%, 50% and 30% of the cap: the assertions require second, which
    // starts at about 60% of the cap, to be searchable, and third, which starts past 110%, not to
    // be.
    List(("first", cap * 6 / 10), ("second", cap / 2), ("third", cap * 3 / 10)).zipWithIndex.foreach {
      case ((word, size), i) =>
        comments.put(Comment(CommentId(i + 1), IssueId(1), ProjectId(1), Some(word + " " + "x" * size), Nil, None, ZonedDateTime.now(), None,
          ZonedDateTime.now()))
    }
    app.await(app(classOf[IndexingIssueJob]).execute(IndexingIssueJob.createJobContext(IssueId(1))))
    val search = app(classOf[FullTextSearchService])
    assertEquals(List(IssueId(1)), search.searchIssues(SpaceId(1), "second"))
    assertEquals(Nil, search.searchIssues(SpaceId(1), "third"))
    call("DELETE", "/api/v2/issues/DEMO-1", headers = admin)
    val queues = app(classOf[job.JobQueueRepository]).queues
    // Deletion must leave exactly these three job names in the queue, all finished successfully.
    assertTrue(app.eventually(queues.all.map(_.name).toSet == Set(IndexingIssueJob.name, UnIndexingIssueJob.name, DeleteSolrIssueIndexJob.name) &&
      queues.all.forall(_.status == job.JobQueueStatus.FinishedSuccess)))
    app.await(app(classOf[UnIndexingIssueJob]).execute(UnIndexingIssueJob.createJobContext(SpaceId(1), IssueId(1))))
    // After the unindex job runs, nothing is found for the issue's summary word.
    assertEquals(Nil, search.searchIssues(SpaceId(1), "crash"))
  }
}
