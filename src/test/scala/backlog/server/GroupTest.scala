/*
 * Checks group management over the API and on the group pages. Member lists are compared as user
 * id strings through the members helper.
 */
package backlog.server

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class GroupTest {
  val app = new TestApp
  import app.{ admin, call }

  @After def stop(): Unit = app.stop()

  private def members(json: com.fasterxml.jackson.databind.JsonNode) = json.get("members").elements.asScala.map(_.get("userId").asText).toList

  @Test def groupsOverTheApi(): Unit = {
    val dev   = app.addUser("dev", 2)
    val group = call("POST", "/api/v2/groups", s"name=Team&members=1&members=$dev", admin).json
    val id    = group.get("group").get("id").get("value").asInt
    assertEquals(List("admin", "dev"), members(group))
    // A request with only the name Team is refused, and so is one with a member id that matches no
    // user.
    assertEquals(400, call("POST", "/api/v2/groups", "name=Team", admin).status)
    assertEquals(400, call("POST", "/api/v2/groups", "name=Ghosts&members=99", admin).status)
    // PATCH replaces the member list instead of adding to it.
    assertEquals(List("dev"), members(call("PATCH", s"/api/v2/groups/$id", s"name=Devs&members=$dev", admin).json))
    assertEquals("Devs", call("GET", s"/api/v2/groups/$id", headers = admin).json.get("group").get("name").asText)
    assertEquals(403, call("GET", "/api/v2/groups", headers = app.basic("dev", "pw")).status)
    assertEquals(204, call("DELETE", s"/api/v2/groups/$id", headers = admin).status)
    assertEquals(0, call("GET", "/api/v2/groups", headers = admin).json.size)
  }

  @Test def groupPages(): Unit = {
    val cookies = Map("Cookie" -> app.login("admin", "changeit"))
    val dev     = app.addUser("dev", 2)
    val a       = call("POST", "/groups", "name=A", cookies).json.get("group").get("id").get("value").asInt
    val b       = call("POST", "/groups", "name=B", cookies).json.get("group").get("id").get("value").asInt
    // The order endpoint takes group ids in the wanted order.
    call("POST", "/groups/order", s"groupId=$b&groupId=$a", cookies)
    assertEquals(List("B", "A"), call("GET", "/groups", headers = cookies).json.get("groups").elements.asScala.map(_.get("name").asText).toList)
    // Group 0 opens the empty form for a new group, whose id is undefined.
    assertFalse(call("GET", "/groups/0/edit", headers = cookies).json.get("group").get("id").get("defined").asBoolean)

    assertEquals(List("admin", "dev"), members(call("POST", s"/groups/$a", s"name=A2&addingMembers=1&addingMembers=$dev", cookies).json))
    // addingMembers only adds: naming an existing member again keeps dev and makes no duplicate.
    assertEquals(List("admin", "dev"), members(call("POST", s"/groups/$a", "name=A3&addingMembers=1", cookies).json))
    assertEquals(List("admin"), members(call("POST", s"/groups/$a/members/$dev/delete", headers = cookies).json))
    assertEquals("A3", call("GET", s"/groups/$a/edit", headers = cookies).json.get("group").get("name").asText)
    assertEquals(204, call("POST", s"/groups/$b/delete", headers = cookies).status)
    assertEquals(1, call("GET", "/groups", headers = cookies).json.get("groups").size)
  }
}
