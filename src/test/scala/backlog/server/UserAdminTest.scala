/*
 * Drives the user admin pages with the admin's session cookies, and the API with its Basic header.
 * Covers adding, editing and CSV upload of users, the refusals that must leave nothing stored, the
 * apps-integration fields and the status codes for refused input. upload sends raw CSV lines of
 * login ID, name, mail address and role.
 */
package backlog.server

import backlog.domain.model.licence.{ Licence, LicenceRepository }
import backlog.domain.model.space.SpaceId
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class UserAdminTest {
  val app = new TestApp
  import app.call

  @After def stop(): Unit = app.stop()

  /**
   * Page session cookies; app.admin, used for the API calls here, is the Basic header instead.
   */
  private lazy val admin = Map("Cookie" -> app.login("admin", "changeit"))

  /**
   * The CSV goes as the raw body, so the form content type is replaced with octet-stream.
   */
  private def upload(csv: String) = call("POST", "/settings/users/upload", csv, admin + ("Content-Type" -> "application/octet-stream"))

  private def userIds() = call("GET", "/settings/users", headers = admin).json.get("users").elements.asScala.map(_.get("userId").asText).toList

  private def groupMembers() = call("GET", "/api/v2/groups/1", headers = app.admin).json.get("members").elements.asScala.map(_.get("userId").asText).toList

  /**
   * extra must begin with '&'; icon defaults to a bundled icon.
   */
  private def addForm(userId: String, extra: String = "", icon: String = "icons/1.png") =
    call("POST", "/settings/users/add", s"userId=$userId&name=$userId&mailAddress=$userId@example.com&icon=$icon&role=2$extra", admin)

  @Test def usersAreAddedEditedAndUploaded(): Unit = {
    call("POST", "/api/v2/projects", "name=Demo&key=DEMO", app.admin)
    call("POST", "/api/v2/groups", "name=Team", app.admin)
    assertTrue(call("GET", "/settings/users/add", headers = admin).json.get("canAddUser").asBoolean)
    // joinedGroupIds=1 and joinedProjectIds=1 put carol into group Team and project DEMO in the
    // same request.
    val added = addForm("carol", "&mail=true&useShortcutKey=true&language=ja&joinedGroupIds=1&joinedProjectIds=1")
    assertEquals("carol has been added.", added.json.get("flashMessageDto").get("flashMessage").asText)
    assertEquals(List("carol"), groupMembers())
    assertTrue(call("GET", "/api/v2/projects/DEMO/users", headers = app.admin).body.contains("\"carol\""))

    // Index 1 is carol, since the seeded admin comes first.
    val id   = call("GET", "/settings/users", headers = admin).json.get("users").get(1).get("id").get("value").asInt
    val form = call("GET", s"/settings/users/$id/edit", headers = admin).json.get("editUserForm")
    assertEquals(List("ja", "true", "1", "1"), List(form.get("language").asText, form.get("useShortcutKey").asText,
      form.get("joinedGroupIds").get(0).asText, form.get("joinedProjectIds").get(0).asText))
    // The edit form omits joinedGroupIds, so carol leaves the group, and role 3 replaces role 2.
    val edited = call("POST", s"/settings/users/$id/edit", "name=Caroline&mailAddress=c@example.com&originalIcon=false&icon=icons/2.png&role=3", admin)
    assertEquals("Caroline has been saved.", edited.json.get("flashMessageDto").get("flashMessage").asText)
    val user = call("GET", s"/api/v2/users/$id", headers = app.admin).json
    assertEquals(List("Caroline", "3", "icons/2.png"), List(user.get("name").asText, user.get("role").get("value").asText, user.get("icon").asText))
    assertEquals(Nil, groupMembers())
    // originalIcon=true with no icon field is refused.
    assertEquals(400, call("POST", s"/settings/users/$id/edit", "name=C&mailAddress=c@example.com&originalIcon=true&role=3", admin).status)

    // Two CSV lines add two users in one request.
    assertEquals("2 users have been added.", upload("erin,Erin,erin@example.com,2\nfrank,Frank,frank@example.com,4\n").json.get("flashMessageDto").get("flashMessage").asText)
    assertEquals(List("admin", "carol", "erin", "frank"), userIds())
  }

  @Test def refusedUsersLeaveNothingStored(): Unit = {
    addForm("carol")
    // A second carol is reported as an error on the userId field.
    assertEquals("userId", addForm("carol").json.get("errorDto").get("fieldErrors").get(0).get("fieldName").asText)
    // Missing role is reported as the first field error, ahead of the other bad values.
    val invalid = call("POST", "/settings/users/add", "userId=bad%20id&name=&mailAddress=x&icon=icons/1.png", admin)
    assertEquals("role", invalid.json.get("errorDto").get("fieldErrors").get(0).get("fieldName").asText)
    // A login ID with a space, and an icon outside the bundled icons, are each refused.
    assertEquals(400, addForm("bad%20id").status)
    assertEquals(400, addForm("other", icon = "backlog.properties").status)

    val refused = upload("dave,Dave,dave@example.com,2\ncarol,Carol,carol@example.com,2")
    assertEquals(List("Line 2: The login ID is already used."), refused.json.get("errorDto").get("errors").elements.asScala.map(_.asText).toList)
    // 101 lines are refused, and so are nine, which with admin and carol already stored would make
    // 11 users against a default licence of 10.
    assertEquals(400, upload((1 to 101).map(n => s"u$n,U$n,u$n@example.com,4").mkString("\n")).status)
    assertEquals(400, upload((1 to 9).map(n => s"u$n,U$n,u$n@example.com,4").mkString("\n")).status)
    assertEquals(List("admin", "carol"), userIds())

    app.addUser("dev", 2)
    // Role 2 users get 403 on the user list.
    assertEquals(403, call("GET", "/settings/users", headers = Map("Cookie" -> app.login("dev", "pw"))).status)
  }

  @Test def appsIntegrationListsAccountRolesAndDevelopers(): Unit = {
    app.addUser("rita", 3)
    // With the free licence, account roles are absent (null).
    assertTrue(call("GET", "/settings/users", headers = admin).json.get("nulabAccountRoles").isNull)
    // The licence is changed through the repository with an IO context from the injector, and the
    // change is awaited before the next request.
    app.await(app(classOf[LicenceRepository]).update(Licence.free(SpaceId(1)).copy(appsIntegration = true))(app(classOf[backlog.support.IOContextProvider]).get()))
    val list = call("GET", "/settings/users", headers = admin).json
    // With appsIntegration on, the list carries three account roles.
    assertEquals(3, list.get("nulabAccountRoles").size)
    assertEquals(2, list.get("users").get(1).get("role").get("value").asInt)
  }

  @Test def refusedInputAnswers400AndAMissingPlanFeature403(): Unit = {
    app.addUser("dev", 2)
    val duplicate = call("POST", "/api/v2/users", "userId=dev&password=pw&name=d&mailAddress=d@example.com&roleType=2", app.admin)
    // A duplicate login ID answers 400 with a message naming the space id.
    assertEquals((400, "dev already exists.(spaceId: 1)"), (duplicate.status, duplicate.json.get("message").asText))
    call("POST", "/api/v2/projects", "name=Demo&key=DEMO", app.admin)
    // Custom fields need a plan feature the default licence lacks, so the admin still gets 403.
    assertEquals(403, call("POST", "/api/v2/projects/DEMO/customFields", "typeId=1&name=Env", app.admin).status)
  }
}
