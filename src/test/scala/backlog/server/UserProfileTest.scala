/*
 * Drives the profile and password settings pages of a fresh TestApp as the admin. Requests go
 * through call, signed in with a session cookie. Results are checked on the settings pages and
 * again through the v2 API, which uses the app's own admin headers. Icon uploads go through upload
 * instead of call, because they need a raw byte body. JUnit makes a new instance for each test
 * method, so each test starts with its own app, and stop in @After shuts it down.
 */
package backlog.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import javax.imageio.ImageIO

import org.junit.Assert._
import org.junit.{ After, Test }

import scala.collection.JavaConverters._

class UserProfileTest {
  val app = new TestApp
  import app.call

  @After def stop(): Unit = app.stop()

  /**
   * This is lazy, so app.login runs only when a test first needs the cookie, which is after the
   * app field is built. It is kept as a one-entry map so it can be passed straight as the headers
   * argument of call.
   */
  private lazy val admin = Map("Cookie" -> app.login("admin", "changeit"))

  /**
   * The settings page JSON holds the values of the edit form under editUserProfileForm, so the
   * checks read their fields from that node.
   */
  private def form(json: com.fasterxml.jackson.databind.JsonNode) = json.get("editUserProfileForm")

  /** Posts bytes as the request body, the way a file is uploaded. */
  private def upload(path: String, bytes: Array[Byte]): Int =
    // Uses its own java.net.http client, not call, so the body goes as raw bytes typed
    // application/octet-stream. The form fields and the filename travel in the query string, the
    // port comes from the app's WebServer, the same admin cookie is sent, and only the status code
    // is returned.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${app(classOf[WebServer]).port}$path"))
      .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).header("Content-Type", "application/octet-stream")
      .header("Cookie", admin("Cookie")).build(), HttpResponse.BodyHandlers.ofString()).statusCode()

  @Test def profileWithDefaultOrUploadedIcon(): Unit = {
    assertEquals("Administrator", call("GET", "/settings/profile", headers = admin).json.get("roleLabel").asText)
    // profileUrl is sent twice, the second time empty. Only the first value is checked afterwards,
    // at index 0 of the page's profileUrl array.
    val saved = call("POST", "/settings/profile", "name=Ada&mailAddress=ada@example.com&originalIcon=false&icon=icons/2.png" +
      "&useShortcutKey=true&location=Tokyo&profileUrl=https://example.com/ada&profileUrl=", admin)
    assertEquals("Your profile has been saved.", saved.json.get("flashMessageDto").get("flashMessage").asText)
    val page = form(call("GET", "/settings/profile", headers = admin).json)
    assertEquals(List("icons/2.png", "true", "Tokyo", "https://example.com/ada"),
      List(page.get("icon").asText, page.get("useShortcutKey").asText, page.get("location").asText, page.get("profileUrl").get(0).asText))
    // Checks the saved name through /api/v2/users/1 with app.admin, not the cookie, so the change
    // is shown to reach the stored user and not just the form.
    assertEquals("Ada", call("GET", "/api/v2/users/1", headers = app.admin).json.get("name").asText)

    val png = new ByteArrayOutputStream()
    // Writes a real 2x2 RGB image as PNG into memory, so the upload below carries valid image
    // bytes.
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png)
    assertEquals(200, upload("/settings/profile?filename=me.png&name=Ada&mailAddress=ada@example.com&originalIcon=true", png.toByteArray))
    // With originalIcon=true the form's icon becomes a UserIcon.action link for iconId 1, followed
    // by a t parameter that the regex requires to be exactly 14 digits.
    assertTrue(form(call("GET", "/settings/profile", headers = admin).json).get("icon").asText.matches("UserIcon.action\\?iconId=1&t=\\d{14}"))
    // The icon endpoint's content-length must equal the uploaded PNG's size, which shows the bytes
    // were stored unchanged.
    assertEquals(List(png.size.toString), call("GET", "/api/v2/users/1/icon", headers = app.admin).headers("content-length"))
    // The same upload carrying plain text instead of an image gets 400.
    assertEquals(400, upload("/settings/profile?filename=me.png&name=Ada&mailAddress=ada@example.com&originalIcon=true", "text".getBytes))

    // icons/99.png is not one of the preset icons, so the save is refused with a message instead
    // of field errors.
    assertEquals("No such icon.", call("POST", "/settings/profile", "name=Ada&mailAddress=ada@example.com&originalIcon=false&icon=icons/99.png", admin)
      .json.get("message").asText)
    // Three fields are bad at once: the name is empty, the mail address is malformed and the URL
    // uses ftp.
    val refused = call("POST", "/settings/profile", "name=&mailAddress=bad&originalIcon=false&icon=icons/1.png&profileUrl=ftp://x", admin)
    assertEquals(400, refused.status)
    // The field errors are expected in this order; the URL error is named profileUrl_0, after the
    // index of the bad value.
    assertEquals(List("userOriginalData.name", "userOriginalData.mailAddress", "profileUrl_0"),
      refused.json.get("errorDto").get("fieldErrors").elements.asScala.map(_.get("fieldName").asText).toList)
  }

  @Test def passwordNeedsTheCurrentOneAndTheRules(): Unit = {
    assertEquals(200, call("GET", "/settings/password", headers = admin).status)
    // Posts the three password fields as the admin; the admin's current password is changeit.
    def change(current: String, password: String, confirm: String) =
      call("POST", "/settings/password", s"currentPassword=$current&password=$password&confirmPassword=$confirm", admin)
    // Lists the fieldName of each field error, in the order the reply gives them.
    def fields(reply: app.Reply) = reply.json.get("errorDto").get("fieldErrors").elements.asScala.map(_.get("fieldName").asText).toList
    // A wrong current password and a too-short new one each give an error. The confirmation
    // matches, so it gives none.
    assertEquals(List("currentPassword", "password"), fields(change("wrong", "short", "short")))
    // The current password is right, but the confirmation differs, so both password and
    // confirmPassword are flagged.
    assertEquals(List("password", "confirmPassword"), fields(change("changeit", "newpass123", "other")))
    // Reusing the current password as the new one fails only on password.
    assertEquals(List("password"), fields(change("changeit", "changeit", "changeit")))
    assertEquals("Your password has been changed.", change("changeit", "newpass123", "newpass123").json.get("flashMessageDto").get("flashMessage").asText)
    // After the change, basic auth with the old password gets 401 and with the new one 200, so the
    // API login follows the change.
    assertEquals(401, call("GET", "/api/v2/space", headers = app.basic("admin", "changeit")).status)
    assertEquals(200, call("GET", "/api/v2/space", headers = app.basic("admin", "newpass123")).status)
  }
}
