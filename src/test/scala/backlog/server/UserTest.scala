/*
 * Covers the users API of a fresh TestApp. Users are added, patched, listed, disabled and deleted,
 * and the added user's sign-in is checked afterwards. The first test also reads the stored user
 * through UserRepository to see the password hash and to toggle the disabled flag without the API.
 * The second test covers input checks, duplicate user IDs, role permissions and the space's user
 * limit.
 */
package backlog.server

import backlog.domain.model.space.{ SpaceId, UserId, UserRepository }
import backlog.support.{ FlagQuery, IOContextProvider }
import org.junit.Assert._
import org.mindrot.jbcrypt.BCrypt
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class UserTest {
  val app = new TestApp

  /**
   * Every user added here gets the password pw and a mail address built from its ID. role is sent
   * as roleType, and mail sets sendMail.
   */
  private def add(userId: String, role: Int, headers: Map[String, String] = app.admin, mail: Boolean = false) =
    app.call("POST", "/api/v2/users", s"userId=$userId&password=pw&name=$userId&mailAddress=$userId@example.com&roleType=$role&sendMail=$mail", headers)

  @After def stop(): Unit = app.stop()

  @Test def usersAreAddedUpdatedAndDeleted(): Unit = {
    // sendMail is true, so a mail is expected in app.mails.
    val bob = add("bob", 2, mail = true).json
    val id  = bob.get("id").get("value").asInt
    // The reply must not carry the password back.
    assertNull(bob.get("password"))
    val mail = app.mails.mkString
    // The mail goes to the new address and states the plain password pw.
    assertTrue(mail.contains("To: bob@example.com") && mail.contains("password is pw"))

    assertEquals("Robert", app.call("PATCH", s"/api/v2/users/$id", "name=Robert&roleType=3", app.admin).json.get("name").asText)
    assertEquals(3, app.call("GET", s"/api/v2/users/$id", headers = app.admin).json.get("role").get("value").asInt)
    // The list holds two users, admin and bob.
    assertEquals(2, app.call("GET", "/api/v2/users", headers = app.admin).json.size)
    assertEquals(0, app.call("GET", s"/api/v2/users/$id/profile", headers = app.admin).json.get("urlList").size)
    // bob never uploaded an icon, yet the icon endpoint still answers with an octet-stream content
    // type.
    assertEquals("application/octet-stream", app.call("GET", s"/api/v2/users/$id/icon", headers = app.admin).headers("content-type").head)
    assertEquals(0, app.call("GET", "/api/v2/users/related", headers = app.admin).json.size)
    // The repository calls below take this IO context implicitly.
    implicit val io = app(classOf[IOContextProvider]).get()
    val users  = app(classOf[UserRepository])
    val stored = app.await(users.userOfId(UserId(id), SpaceId(1), FlagQuery.Both))
    // The stored password is a bcrypt hash of pw, not the plain text.
    assertTrue(BCrypt.checkpw("pw", stored.password.get))
    // Sets disabled to 1 in the store directly, so the enabled filter can be checked without an
    // API call for it.
    app.await(users.update(stored.copy(disabled = 1)))
    def userIds(query: String) = app.call("GET", s"/api/v2/users$query", headers = app.admin).json.elements.asScala.map(_.get("userId").asText).toList
    // enabled=false gives only bob, enabled=true only admin, and no filter gives both.
    assertEquals(List(List("bob"), List("admin"), List("admin", "bob")), List("?enabled=false", "?enabled=true", "").map(userIds))
    // Restores the enabled record before the delete below.
    app.await(users.update(stored))

    assertEquals(204, app.call("DELETE", s"/api/v2/users/$id", headers = app.admin).status)
    // After the delete, reading the user gives 403, not 404, and bob's basic-auth sign-in gets
    // 401.
    assertEquals(403, app.call("GET", s"/api/v2/users/$id", headers = app.admin).status)
    assertEquals(401, app.call("GET", "/api/v2/space", headers = app.basic("bob", "pw")).status)
  }

  @Test def addingKeepsToRolesDuplicatesRulesAndTheUserLimit(): Unit = {
    // An empty name and a malformed mail address get 400.
    assertEquals(400, app.call("POST", "/api/v2/users", "userId=x&password=pw&name=&mailAddress=bad&roleType=2", app.admin).status)
    add("dev", 2)
    // Adding dev a second time gets 400.
    assertEquals(400, add("dev", 2).status)
    // dev, added with role 2, can neither add users nor read user 1.
    assertEquals(403, add("other", 2, app.basic("dev", "pw")).status)
    assertEquals(403, app.call("GET", "/api/v2/users/1", headers = app.basic("dev", "pw")).status)

    (3 to 10).foreach(n => assertEquals(200, add(s"user$n", 4).status))
    val overLimit = add("user11", 4)
    // The eleventh user is refused with status 500 and the message Space user limit.
    assertEquals(500, overLimit.status)
    assertEquals("Space user limit", overLimit.json.get("message").asText)
  }
}
