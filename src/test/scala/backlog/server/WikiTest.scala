/*
 * Tests wiki pages over the API of a TestApp whose shared-file folder is a new temporary
 * directory. The constructor sets up the state each test starts from. It creates project DEMO,
 * adds user dev with role 2 as a project member, and creates the page Home with mail notification
 * on. The tests then cover tags taken from page names, page editing, history, import and recently
 * viewed pages. They also cover attachments gated by a licence flag, links to shared files, and
 * the full-text index.
 */
package backlog.server

import java.nio.file.Files

import backlog.application.job.OptimizingPageIndexApplicationService
import backlog.domain.model.licence.{ Licence, LicenceRepository }
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.WikiId
import backlog.stubs.InMemoryFullTextSearchService
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** Wiki pages, their attachments, shared-file links and index. */
class WikiTest {
  /**
   * The app reads shared files from this folder, so sharedFilesLinkedToAPage can create files here
   * that the API then lists.
   */
  private val folder = Files.createTempDirectory("shared")
  val app = new TestApp("sharedFile.dir" -> folder.toString)
  import app.{ admin, call, data }

  // Later calls send projectId=1 for this project, so it has to be created first.
  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  /**
   * addUser gives the new user's ID, which is used for project membership and as createdUserId in
   * the import test. developer holds dev's basic-auth headers with the password pw.
   */
  private val dev   = app.addUser("dev", 2)
  private val developer = app.basic("dev", "pw")
  call("POST", "/api/v2/projects/DEMO/users", s"userId=$dev", admin)
  /**
   * mailNotify=true makes this create send mail; pagesOverTheApi expects exactly one mail,
   * addressed to dev.
   */
  private val home = data(call("POST", "/api/v2/wikis", "projectId=1&name=Home&content=hello+world&mailNotify=true", admin)).get("wiki")
  private val homePage = s"/api/v2/wikis/${home.get("id").get("value").asInt}"

  @After def stop(): Unit = app.stop()

  /**
   * Reads the name under field of each element of the reply's data array.
   */
  private def names(reply: app.Reply, field: String) = data(reply).elements.asScala.map(_.get(field).get("name").asText).toList

  @Test def bracketedWordsBeginningANameAreItsTags(): Unit = {
    // The name begins with [spec][login], so this page gets the tags spec and login. The imported
    // page [login] Old reuses login, so the project has two tags in all.
    val id = data(call("POST", "/api/v2/wikis", "projectId=1&name=[spec][login]+Sign-in+flow&content=x", admin)).get("wiki").get("id").get("value")
    call("POST", "/api/v2/wikis/import", "projectId=1&name=[login]+Old&content=x", admin)
    assertEquals(List("spec", "login"), data(call("GET", "/api/v2/wikis/tags?projectIdOrKey=DEMO", headers = admin)).elements.asScala.map(_.get("name").asText).toList)
    // Renaming to [spec] Flow leaves only spec on the page, which is read back through
    // TagRepository with an explicit IO context.
    call("PATCH", s"/api/v2/wikis/$id", "name=[spec]+Flow", admin)
    val tags = app(classOf[backlog.domain.model.wiki.TagRepository]).allTagsOfWiki(WikiId(id.asInt))(app(classOf[IOContextProvider]).get())
    assertEquals(List("spec"), app.await(tags).map(_.name))
  }

  @Test def pagesOverTheApi(): Unit = {
    // The only mail is to dev, the project member; its first line is the To header.
    assertEquals(List("To: dev@example.com"), app.mails.map(_.split("\n").head))
    // A page without content gets 400.
    assertEquals(400, call("POST", "/api/v2/wikis", "projectId=1&name=Nothing", admin).status)
    // A PATCH with only mailNotify gets 400 for dev, while a rename by dev succeeds.
    assertEquals(400, call("PATCH", homePage, "mailNotify=false", developer).status)
    assertEquals("Start", data(call("PATCH", homePage, "name=Start", developer)).get("wiki").get("name").asText)
    // The first history entry records the page as it was before the rename: version 1, named Home,
    // created by admin.
    val history = data(call("GET", s"$homePage/history", headers = admin)).get(0)
    assertEquals(List(1, "Home", "admin"), List(history.get("wikiHistory").get("version").asInt, history.get("wikiHistory").get("name").asText,
      history.get("createdUser").get("userId").asText))
    // The import sets its own creator and timestamps instead of taking them from the request.
    val imported = "projectId=1&name=Old&content=x&createdUserId=" + dev + "&created=2020-01-02T03:04:05Z&updated=2021-01-02T03:04:05Z"
    assertEquals(403, call("POST", "/api/v2/wikis/import", imported, developer).status)
    // A created value that is not a timestamp gets 400, and a developer may not import at all.
    assertEquals(400, call("POST", "/api/v2/wikis/import", "projectId=1&name=Old&content=x&created=yesterday", admin).status)
    val old = data(call("POST", "/api/v2/wikis/import", imported, admin)).get("wiki")
    // createdUserId and both times come from the request, while updatedUserId is 1, the admin who
    // imported. The Option fallback reads fields that are either an object with a value or a plain
    // value.
    assertEquals(List(dev.toString, "2020-01-02T03:04:05Z", "1", "2021-01-02T03:04:05Z"),
      List("createdUserId", "created", "updatedUserId", "updated").map(f => Option(old.get(f).get("value")).getOrElse(old.get(f)).asText))
    assertEquals(List("Old", "Start"), data(call("GET", "/api/v2/wikis?projectIdOrKey=DEMO", headers = admin)).elements.asScala
      .map(_.get("wiki").get("name").asText).toList)
    assertEquals(2, data(call("GET", "/api/v2/wikis/count?projectIdOrKey=DEMO", headers = admin)).asInt)
    // Neither Old nor Start begins with a bracketed word, so the project has no tags.
    assertEquals(0, data(call("GET", "/api/v2/wikis/tags?projectIdOrKey=DEMO", headers = admin)).size)

    // dev views Old, then page 1, which is Start.
    List(old.get("id").get("value").asText, "1").foreach(id => call("POST", "/api/v2/users/myself/recentlyViewedWikis", s"wikiId=$id", developer))
    def recent = call("GET", "/api/v2/users/myself/recentlyViewedWikis", headers = developer).json.elements.asScala.map(_.get("wiki").get("wiki").get("name").asText).toList
    // The recently viewed list puts the latest view first, and deleting Old takes it off the list.
    assertEquals(List("Start", "Old"), recent)
    assertEquals(200, call("DELETE", s"/api/v2/wikis/${old.get("id").get("value").asText}", headers = developer).status)
    assertEquals(List("Start"), recent)
  }

  @Test def attachmentsNeedTheLicenceFlag(): Unit = {
    def upload(name: String) =
      // Uploads the text as a space attachment and returns the new attachment's ID.
      call("POST", s"/api/v2/space/attachment?filename=$name", "file body", admin + ("Content-Type" -> "application/octet-stream")).json.get("id").get("value").asInt
    val first = upload("a.txt")
    // Attaching to a page is forbidden until the space licence has wikiAttachment set.
    assertEquals(403, call("POST", s"$homePage/attachments", s"attachmentId=$first", admin).status)
    app.await(app(classOf[LicenceRepository]).update(Licence.free(SpaceId(1)).copy(wikiAttachment = true))(app(classOf[IOContextProvider]).get()))
    // One unknown ID among the attachment IDs makes the whole request fail with 400.
    assertEquals(400, call("POST", s"$homePage/attachments", s"attachmentId=$first&attachmentId=99", admin).status)
    assertEquals(List("a.txt"), names(call("POST", s"$homePage/attachments", s"attachmentId=$first", admin), "attachment"))
    val id = data(call("GET", s"$homePage/attachments", headers = developer)).get(0).get("attachment").get("id").get("value").asInt
    assertEquals("admin", data(call("GET", s"$homePage/attachments/$id", headers = developer)).get("createdUser").get("userId").asText)
    // The download gives back the original body, and after the delete, reading the attachment gets
    // 404.
    assertEquals("file body", call("GET", s"$homePage/attachments/$id/download", headers = developer).body)
    assertEquals(200, call("DELETE", s"$homePage/attachments/$id", headers = developer).status)
    assertEquals(404, call("GET", s"$homePage/attachments/$id", headers = developer).status)
  }

  @Test def sharedFilesLinkedToAPage(): Unit = {
    // Creates DEMO/docs/spec.md and DEMO/readme.txt in the shared folder; the first entry of the
    // docs metadata gives spec's file ID.
    Files.createDirectories(folder.resolve("DEMO/docs"))
    Files.write(folder.resolve("DEMO/docs/spec.md"), "spec".getBytes)
    Files.write(folder.resolve("DEMO/readme.txt"), "read me".getBytes)
    val files = data(call("GET", "/api/v2/projects/DEMO/files/metadata/docs", headers = admin)).elements.asScala.map(_.get("sharedFile")).toList
    val spec  = files.head.get("id").get("value").asInt
    // Linking an unknown file gets 404.
    assertEquals(404, call("POST", s"$homePage/sharedFiles", "fileId=99", developer).status)
    // The same fileId is given twice but is linked only once.
    assertEquals(List("spec.md"), names(call("POST", s"$homePage/sharedFiles", s"fileId=$spec&fileId=$spec", developer), "sharedFile"))
    assertEquals(List("spec.md"), names(call("GET", s"$homePage/sharedFiles", headers = developer), "sharedFile"))
    // Unlinking returns the unlinked file, doing it again gets 404, and the page then has no
    // shared files.
    assertEquals("spec.md", data(call("DELETE", s"$homePage/sharedFiles/$spec", headers = developer)).get("sharedFile").get("name").asText)
    assertEquals(404, call("DELETE", s"$homePage/sharedFiles/$spec", headers = developer).status)
    assertEquals(0, data(call("GET", homePage, headers = developer)).get("sharedFiles").size)
  }

  @Test def theIndexFollowsThePages(): Unit = {
    val index = app(classOf[InMemoryFullTextSearchService])
    val id    = WikiId(home.get("id").get("value").asInt)
    // The index checks go through app.eventually, as the index need not be updated when the
    // request returns.
    assertTrue(app.eventually(index.searchPages(SpaceId(1), "hello") == List(id)))
    call("PATCH", homePage, "content=goodbye", admin)
    assertTrue(app.eventually(index.searchPages(SpaceId(1), "goodbye") == List(id)))
    // After the edit, the old word no longer finds the page.
    assertEquals(Nil, index.searchPages(SpaceId(1), "hello"))
    // The index is optimised before the page is deleted; after the delete, searching for goodbye
    // finds nothing.
    app.await(app(classOf[OptimizingPageIndexApplicationService]).optimize())
    call("DELETE", homePage, headers = admin)
    assertTrue(app.eventually(index.searchPages(SpaceId(1), "goodbye").isEmpty))
  }
}
