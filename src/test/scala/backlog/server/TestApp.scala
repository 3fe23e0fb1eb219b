package backlog.server

import java.net.URI
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.nio.file.Files
import java.util.Base64

import com.fasterxml.jackson.databind.{ JsonNode, ObjectMapper }
import com.google.inject.Injector

import scala.collection.JavaConverters._
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._

/** A started program on a free port, with its own injector, and an HTTP client for it. */
class TestApp(settings: (String, String)*) {
  sys.props("http.port") = "0"
  settings.foreach { case (k, v) => sys.props(k) = v }
  val mailDir = Files.createTempDirectory("mail")
  sys.props("mail.outDir") = mailDir.toString

  val injector: Injector = Main.start()
  private val port       = injector.getInstance(classOf[WebServer]).port
  private val client     = HttpClient.newHttpClient()
  private val mapper     = new ObjectMapper()

  def apply[A](c: Class[A]): A = injector.getInstance(c)

  def await[A](f: Future[A]): A = Await.result(f, 10.seconds)

  case class Reply(status: Int, body: String, headers: Map[String, List[String]]) {
    lazy val json: JsonNode = mapper.readTree(body)
    def cookies: String = headers.getOrElse("set-cookie", Nil).map(_.split(";").head).mkString("; ")
  }

  def call(method: String, path: String, form: String = "", headers: Map[String, String] = Map.empty): Reply = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
      .method(method, HttpRequest.BodyPublishers.ofString(form))
      .header("Content-Type", "application/x-www-form-urlencoded")
    headers.foreach { case (k, v) => builder.header(k, v) }
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    Reply(response.statusCode(), response.body(), response.headers().map().asScala.map { case (k, v) => k.toLowerCase -> v.asScala.toList }.toMap)
  }

  def basic(userId: String, password: String): Map[String, String] =
    Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$userId:$password".getBytes)))

  /** The seeded admin's HTTP Basic header. */
  val admin: Map[String, String] = basic("admin", "changeit")

  /** Signs in to a page session and returns its cookies. */
  def login(userId: String, password: String, autoLogin: Boolean = false): String =
    call("POST", "/login", s"userId=$userId&password=$password&autoLogin=$autoLogin").cookies

  /** Waits up to five seconds for the condition. */
  def eventually(condition: => Boolean): Boolean =
    (1 to 50).exists { _ => condition || { Thread.sleep(100); false } }

  /** Adds a user by the API as the admin; returns its id. */
  def addUser(userId: String, role: Int): Int =
    call("POST", "/api/v2/users", s"userId=$userId&password=pw&name=$userId&mailAddress=$userId@example.com&roleType=$role", admin)
      .json.get("id").get("value").asInt

  def stop(): Unit = {
    injector.getInstance(classOf[WebServer]).stop()
    settings.foreach { case (k, _) => sys.props.remove(k) }
  }

  /** The mails written so far. */
  def mails: List[String] = Files.list(mailDir).iterator.asScala.toList.sorted.map(f => new String(Files.readAllBytes(f)))

  /** A data field of a ProjectResource reply. */
  def data(reply: Reply): JsonNode = reply.json.get("data")
}
