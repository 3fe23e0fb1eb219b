/*
 * Covers projects through the v2 API with Basic auth and through the project pages with a session
 * cookie. It checks project details, archiving, members and administrators, categories, issue
 * types, versions, activities, disk usage and the page forms. The constructor creates DEMO, so
 * DEMO is project 1 in every test. Deletions are checked with app.eventually, because a project
 * may disappear only after background work.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class ProjectTest {
  val app = new TestApp
  import app.{ admin, call }

  private val api = "/api/v2/projects"
  call("POST", api, "name=Demo&key=DEMO", admin)

  @After def stop(): Unit = app.stop()

  /**
   * Works only on replies whose JSON is a top-level array; field picks which text field to read
   * from each element.
   */
  private def names(reply: app.Reply, field: String = "name") = reply.json.elements.asScala.map(_.get(field).asText).toList

  @Test def projectsTheirMembersAndViews(): Unit = {
    assertEquals("Demo", call("GET", s"$api/DEMO", headers = admin).json.get("data").get("name").asText)
    assertEquals("DEMO", call("GET", s"$api/1", headers = admin).json.get("data").get("projectKey").asText)
    // Renaming and archiving happen in one PATCH.
    assertEquals("Renamed", call("PATCH", s"$api/DEMO", "name=Renamed&archived=true", admin).json.get("data").get("name").asText)
    // The archived project drops out of the archived=false list and shows up with
    // all=true&archived=true.
    assertEquals(0, call("GET", s"$api?archived=false", headers = admin).json.size)
    assertEquals(List("Renamed"), names(call("GET", s"$api?all=true&archived=true", headers = admin)))
    assertEquals("application/octet-stream", call("GET", s"$api/DEMO/image", headers = admin).headers("content-type").head)

    call("POST", api, "name=Other&key=OTHER", admin)
    call("POST", "/api/v2/users/myself/recentlyViewedProjects", "projectIdOrKey=DEMO", admin)
    // DEMO, just recorded as viewed, is expected before OTHER.
    assertEquals(List("DEMO", "OTHER"), names(call("GET", s"$api/recent", headers = admin), "projectKey"))
    val recent = call("GET", "/api/v2/users/myself/recentlyViewedProjects", headers = admin).json
    assertEquals("DEMO", recent.get(0).get("project").get("projectKey").asText)

    val dev = app.addUser("dev", 2)
    call("POST", s"$api/DEMO/users", s"userId=$dev", admin)
    // Members are listed by login name, admin first.
    assertEquals(List("admin", "dev"), call("GET", s"$api/DEMO/users", headers = admin).json.get("data").elements.asScala.map(_.get("userId").asText).toList)
    assertEquals(2, call("GET", s"$api/DEMO/users/active?count=5", headers = admin).json.get("data").size)
    assertEquals(200, call("DELETE", s"$api/DEMO/users", s"userId=$dev", admin).status)
    // Once removed, dev can no longer see DEMO, which is reported as 404.
    assertEquals(404, call("GET", s"$api/DEMO", headers = app.basic("dev", "pw")).status)
    // Removing a user who is no longer a member still returns 200.
    assertEquals(200, call("DELETE", s"$api/DEMO/users", s"userId=$dev", admin).status)

    assertEquals(200, call("DELETE", s"$api/OTHER", headers = admin).status)
    // Deletion may finish later, so the lookup is retried until it gives 404.
    assertTrue(app.eventually(call("GET", s"$api/OTHER", headers = admin).status == 404))
  }

  @Test def administratorsNeedTheDeveloperRoleAndTheLeaderSetting(): Unit = {
    val dev      = app.addUser("dev", 2)
    val reporter = app.addUser("reporter", 3)
    call("POST", s"$api/DEMO/users", s"userId=$dev", admin)
    call("POST", s"$api/DEMO/users", s"userId=$reporter", admin)
    // The user added with role number 3 cannot become a project administrator; the one added with
    // 2 can.
    assertEquals(400, call("POST", s"$api/DEMO/administrators", s"userId=$reporter", admin).status)
    assertTrue(call("POST", s"$api/DEMO/administrators", s"userId=$dev", admin).json.get("data").get("administrator").asBoolean)
    assertEquals(1, call("GET", s"$api/DEMO/administrators", headers = admin).json.get("data").size)

    val leader = app.basic("dev", "pw")
    // As project administrator, dev may edit the project.
    assertEquals(200, call("PATCH", s"$api/DEMO", "name=ByLeader", leader).status)
    // Removing an administrator needs projectLeaderCanEditProjectLeader; once it is set, dev
    // removes their own administrator flag and loses the right to edit.
    assertEquals(403, call("DELETE", s"$api/DEMO/administrators", s"userId=$dev", leader).status)
    call("PATCH", s"$api/DEMO", "projectLeaderCanEditProjectLeader=true", admin)
    assertEquals(200, call("DELETE", s"$api/DEMO/administrators", s"userId=$dev", leader).status)
    assertEquals(403, call("PATCH", s"$api/DEMO", "name=NotLeader", leader).status)
  }

  @Test def categoriesIssueTypesAndVersions(): Unit = {
    val category = call("POST", s"$api/DEMO/categories", "name=UI", admin).json.get("data").get("id").get("value").asInt
    assertEquals("Web", call("PATCH", s"$api/DEMO/categories/$category", "name=Web", admin).json.get("data").get("name").asText)
    // An empty name is rejected.
    assertEquals(400, call("PATCH", s"$api/DEMO/categories/$category", "name=", admin).status)
    assertEquals(200, call("DELETE", s"$api/DEMO/categories/$category", headers = admin).status)
    assertEquals(0, call("GET", s"$api/DEMO/categories", headers = admin).json.get("data").size)

    // The color must be # plus hex digits; %23 is the URL encoding of #.
    assertEquals(400, call("POST", s"$api/DEMO/issueTypes", "name=Bug&color=red", admin).status)
    val bug = call("POST", s"$api/DEMO/issueTypes", "name=Bug&color=%23e30000", admin).json.get("data").get("id").get("value").asInt
    assertEquals("#990000", call("PATCH", s"$api/DEMO/issueTypes/$bug", "color=%23990000", admin).json.get("data").get("color").asText)
    // Using the issue type as its own substitute is expected to fail with 404.
    assertEquals(404, call("DELETE", s"$api/DEMO/issueTypes/$bug", s"substituteIssueTypeId=$bug", admin).status)

    call("POST", s"$api/DEMO/versions", "name=v1&startDate=2026-12-01&releaseDueDate=2026-12-31", admin)
    val v2 = call("POST", s"$api/DEMO/versions", "name=v2", admin).json.get("data").get("id").get("value").asInt
    // A start date after the due date is rejected.
    assertEquals(400, call("POST", s"$api/DEMO/versions", "name=v3&startDate=2026-12-31&releaseDueDate=2026-12-01", admin).status)
    val versions = call("GET", s"$api/DEMO/versions", headers = admin).json.get("data").elements.asScala.toList
    // The later-added v2 is listed first with displayOrder 0, before v1 with 1.
    assertEquals(List("v2" -> 0, "v1" -> 1), versions.map(v => v.get("name").asText -> v.get("displayOrder").asInt))
    assertTrue(call("PATCH", s"$api/DEMO/versions/$v2", "archived=true&description=", admin).json.get("data").get("archived").asBoolean)
    assertEquals(200, call("DELETE", s"$api/DEMO/versions/$v2", headers = admin).status)

    val reporter = app.addUser("reporter", 3)
    call("POST", s"$api/DEMO/users", s"userId=$reporter", admin)
    // The user added with role 3 may list versions but not add them.
    assertEquals(403, call("POST", s"$api/DEMO/versions", "name=v4", app.basic("reporter", "pw")).status)
    assertEquals(200, call("GET", s"$api/DEMO/versions", headers = app.basic("reporter", "pw")).status)
  }

  @Test def activitiesAndDiskUsage(): Unit = {
    val dev = app.addUser("dev", 2)
    call("POST", s"$api/DEMO/users", s"userId=$dev", admin)
    call("POST", s"$api/DEMO/versions", "name=v1", admin)
    def types(json: com.fasterxml.jackson.databind.JsonNode) =
      json.elements.asScala.map(_.get("projectActivity").get("activityType").get("value").asInt).toList
    // The two activities come newest first; the type filter and count=1 each narrow the same list.
    assertEquals(List(22, 15), types(call("GET", "/api/v2/space/activities", headers = admin).json))
    assertEquals(List(15), types(call("GET", "/api/v2/space/activities?activityTypeId=15", headers = admin).json))
    assertEquals(List(22), types(call("GET", s"$api/DEMO/activities?count=1", headers = admin).json.get("data")))
    assertEquals(List(22, 15), types(call("GET", "/api/v2/users/1/activities", headers = admin).json))
    // dev, a member, sees both of admin's activities; outsider, who is in no project, sees none.
    assertEquals(2, call("GET", "/api/v2/users/1/activities", headers = app.basic("dev", "pw")).json.size)
    app.addUser("outsider", 2)
    assertEquals(0, call("GET", "/api/v2/users/1/activities", headers = app.basic("outsider", "pw")).json.size)
    // The argument is a login name; every user made by addUser here uses the password pw.
    def timeline(userId: String) = call("GET", "/projects/1/timeline", headers = Map("Cookie" -> app.login(userId, "pw")))
    assertEquals(List(22, 15), types(timeline("dev").json))
    // outsider is not in project 1, so its timeline is 404.
    assertEquals(404, timeline("outsider").status)

    // The storage limit the API reports for the space.
    assertEquals(104857600L, call("GET", "/api/v2/space/diskUsage", headers = admin).json.get("storageLimit").asLong)
    assertEquals(200, call("GET", s"$api/DEMO/diskUsage", headers = admin).status)
    // Only admin may read the space-wide disk usage.
    assertEquals(403, call("GET", "/api/v2/space/diskUsage", headers = app.basic("dev", "pw")).status)
  }

  @Test def projectPages(): Unit = {
    val cookies = Map("Cookie" -> app.login("admin", "changeit"))
    assertEquals("Hello", call("GET", "/projects/add?flashMessage=Hello", headers = cookies).json.get("flashMessageDto").get("flashMessage").asText)
    assertEquals("DEMO", call("GET", "/projects/DEMO", headers = cookies).json.get("data").get("project").get("projectKey").asText)
    val added = call("POST", "/projects/add", "name=Second&key=SECOND", cookies).json
    assertEquals("The project has been added.", added.get("flashMessageDto").get("flashMessage").asText)
    // A lower-case key fails validation; the reply names the field and echoes the submitted form
    // back.
    val failed = call("POST", "/projects/add", "name=Third&key=bad", cookies)
    assertEquals(400, failed.status)
    assertEquals("key", failed.json.get("errorDto").get("fieldErrors").get(0).get("fieldName").asText)
    assertEquals("bad", failed.json.get("addProjectForm").get("key").asText)

    // The page order follows the order of the projectId values, so SECOND comes before DEMO.
    call("POST", "/projects/order", "projectId=2&projectId=1", cookies)
    assertEquals(List("SECOND", "DEMO"), call("GET", "/projects", headers = cookies).json.get("projects").elements.asScala.map(_.get("projectKey").asText).toList)
    // A bad key on the settings form comes back as a field error inside data; leaving the key out
    // keeps the old one.
    val edited = call("POST", "/projects/1/settings", "name=Edited&key=x", cookies).json.get("data")
    assertEquals("key", edited.get("errorDto").get("fieldErrors").get(0).get("fieldName").asText)
    assertEquals("Edited", call("POST", "/projects/1/settings", "name=Edited", cookies).json.get("data").get("project").get("name").asText)
    assertEquals("Edited", call("GET", "/projects/1/settings", headers = cookies).json.get("data").get("editProjectForm").get("name").asText)
    // Only admin is a member of DEMO in this test.
    assertEquals(1, call("GET", "/projects/DEMO/members", headers = cookies).json.get("data").get("totalCount").asInt)
    assertEquals(0, call("GET", "/projects/DEMO/updates", headers = cookies).json.get("data").get("updates").size)
    // An unknown resource marks nothing as read.
    assertFalse(call("POST", "/notifications/read", "resource=x", cookies).json.asBoolean)
    assertEquals(200, call("POST", "/projects/2/delete", headers = cookies).status)
    // A deleted project may take a moment to vanish, so the check is retried.
    assertTrue(app.eventually(call("GET", "/projects/SECOND", headers = cookies).status == 404))
  }
}
