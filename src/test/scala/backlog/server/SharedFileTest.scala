/*
 * Points the server's shared file folder at a temporary directory and lays out DEMO/docs/logo.png
 * and DEMO/readme.txt on disk. Tests read that folder through the metadata, download, page image,
 * forLink search and issue-link endpoints, and change it on disk to see the server follow. The
 * entries, names and id helpers all go through the metadata listing as the admin, so ids are
 * looked up rather than assumed.
 */
package backlog.server

import java.nio.file.Files
import java.time.{ LocalDate, ZoneOffset }

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

/** The shared files of a project: the folder of the stand-in, the API and the pages. */
class SharedFileTest {
  /**
   * Files go under a subfolder named after the project key.
   */
  private val folder = Files.createTempDirectory("shared")
  val app = new TestApp("sharedFile.dir" -> folder.toString)
  import app.{ admin, call, data }

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  Files.createDirectories(folder.resolve("DEMO/docs"))
  Files.write(folder.resolve("DEMO/docs/logo.png"), "png bytes".getBytes)
  Files.write(folder.resolve("DEMO/readme.txt"), "read me, please".getBytes)

  @After def stop(): Unit = app.stop()

  /**
   * path starts with '/'; "/" lists the project's top folder.
   */
  private def entries(path: String) =
    data(call("GET", s"/api/v2/projects/DEMO/files/metadata$path", headers = admin)).elements.asScala.map(_.get("sharedFile")).toList
  private def names(path: String) = entries(path).map(_.get("name").asText)
  /**
   * Throws if no entry has that name; the id is the one the server assigns to the file or folder.
   */
  private def id(path: String, name: String) = entries(path).find(_.get("name").asText == name).get.get("id").get("value").asInt

  @Test def foldersFollowTheServer(): Unit = {
    assertEquals(List("docs", "readme.txt"), names("/"))
    // Entries report their folder with slashes at both ends.
    assertEquals(List("/docs/"), entries("/docs").map(_.get("dir").asText))
    // Metadata is listed for folders only; a file path answers 404.
    assertEquals(404, call("GET", "/api/v2/projects/DEMO/files/metadata/readme.txt", headers = admin).status)
    val readme = id("/", "readme.txt")
    assertEquals("read me, please", call("GET", s"/api/v2/projects/DEMO/files/$readme", headers = admin).body)
    // A folder's id cannot be downloaded.
    assertEquals(404, call("GET", s"/api/v2/projects/DEMO/files/${id("/", "docs")}", headers = admin).status)
    val reporter = app.addUser("reporter", 3)
    call("POST", "/api/v2/projects/DEMO/users", s"userId=$reporter", admin)
    // The reporter, with role 3, is a member but still gets 403.
    assertEquals(403, call("GET", "/api/v2/projects/DEMO/files/metadata/", headers = app.basic("reporter", "pw")).status)

    // Disk changes show on the next listing, and the removed file's old id now answers 404.
    Files.delete(folder.resolve("DEMO/readme.txt"))
    Files.write(folder.resolve("DEMO/new.txt"), "new".getBytes)
    assertEquals(List("docs", "new.txt"), names("/"))
    assertEquals(404, call("GET", s"/api/v2/projects/DEMO/files/$readme", headers = admin).status)
  }

  @Test def pagesShowFindAndLinkFiles(): Unit = {
    val cookies = Map("Cookie" -> app.login("admin", "changeit"))
    val logo    = id("/docs", "logo.png")
    assertEquals("png bytes", call("GET", s"/projects/DEMO/files/$logo/image", headers = cookies).body)
    assertEquals(404, call("GET", s"/projects/DEMO/files/${id("/", "docs")}/image", headers = cookies).status)
    assertEquals(404, call("GET", "/projects/DEMO/files/99/image", headers = cookies).status)

    def found(query: String) =
      data(call("GET", s"/projects/1/files/forLink?$query", headers = cookies)).elements.asScala.map(_.get("sharedFile").get("name").asText).toList
    // Size descending: readme.txt holds 15 bytes and logo.png 9, so readme comes first.
    assertEquals(List("readme.txt", "logo.png"), found("sort=size&order=desc"))
    // Finds logo.png, whose folder is docs, even though the query is in upper case.
    assertEquals(List("logo.png"), found("query=DOCS"))
    // Both files were found by admin (user 1) and fall on or before today in UTC.
    assertEquals(List("logo.png", "readme.txt"), found(s"updatedUserId=1&to=${LocalDate.now(ZoneOffset.UTC)}"))
    assertEquals(Nil, found("from=2999-01-01"))
    assertEquals(Nil, found("updatedUserId=2"))

    call("POST", "/api/v2/projects/DEMO/issueTypes", "name=Bug&color=%23e30000", admin)
    call("POST", "/api/v2/issues", "projectId=1&issueTypeId=1&summary=Crash", admin)
    // Links the logo to issue 1 through the page form; the reply is that issue.
    assertEquals("Crash", data(call("POST", "/issues/1/sharedFiles", s"fileId=$logo", cookies)).get("summary").asText)
    assertEquals(List("logo.png"), data(call("GET", "/api/v2/issues/DEMO-1/sharedFiles", headers = admin)).elements.asScala
      .map(_.get("sharedFile").get("name").asText).toList)
  }
}
