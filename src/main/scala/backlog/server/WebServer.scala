/*
 * Runs the HTTP side on the JDK's built-in HttpServer. handle reads each request's body and
 * fields, attaches the session from the cookie, finds the route and, for Api and Page routes,
 * signs the caller in and builds its UserContext before running the route. The route's future is
 * awaited, and its value or exception is turned into a Response with a status. write then sends
 * that Response as raw bytes or as JSON through the shared ObjectMapper.
 */
package backlog.server

import java.io.InputStream
import java.net.{ InetSocketAddress, URLDecoder }
import java.nio.charset.StandardCharsets
import java.time.format.DateTimeParseException
import java.util.concurrent.Executors
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.BacklogMessages
import backlog.domain.model.config.BacklogConfiguration
import backlog.application.web.space.EditUserProfileException
import backlog.domain.model.error.{ NoCustomFieldLicenceException, NoUpdateException, ResourceOverflowException, UnauthorizedOperationException, ValidationError, ValidationException }
import backlog.domain.model.issue.IssueUpdateConflictException
import backlog.domain.model.space.{ User, UserId }
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.support.{ Contexts, ImageResource, Order }
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.{ ObjectMapper, SerializationFeature }
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import com.typesafe.scalalogging.LazyLogging

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.util.control.NonFatal

/** One HTTP request: its query and body fields, the groups of its path pattern, and its sign-in. */
case class Request(exchange: HttpExchange, fields: Map[String, List[String]], path: List[String], session: Option[Session],
                   body: Array[Byte] = Array.emptyByteArray) {
  /**
   * Only the first value of a repeated field; params gives them all.
   */
  def param(name: String): Option[String] = fields.get(name).flatMap(_.headOption)

  def params(name: String): List[String] = fields.getOrElse(name, Nil)

  /**
   * toBoolean accepts only true or false in any case and throws IllegalArgumentException
   * otherwise, which handle answers with 400.
   */
  def bool(name: String): Option[Boolean] = param(name).map(_.toBoolean)

  /**
   * NumberFormatException is an IllegalArgumentException, so a bad number is also answered 400.
   */
  def int(name: String): Option[Int] = param(name).map(_.toInt)

  def ints(name: String): List[Int] = params(name).map(_.toInt)

  /** The caller's temporary uploads, named by attachmentId. */
  def attachmentIds: List[TemporaryAttachmentId] = ints("attachmentId").map(TemporaryAttachmentId(_))

  /** order=asc or order=desc, else the default. */
  def order(default: Order): Order = param("order").fold(default)(o => Order(o == "asc"))

  /**
   * A missing field throws ValidationException with key err.required, answered 400 with the field
   * name.
   */
  def required(name: String): String =
    param(name).getOrElse(throw ValidationException(List(ValidationError(name, "err.required", List(name)))))

  /**
   * getFirst returns null for a missing header, which Option turns into None.
   */
  def header(name: String): Option[String] = Option(exchange.getRequestHeaders.getFirst(name))

  /**
   * Each ';'-separated pair is split at its first '=', so a value may itself hold '='; pairs
   * without '=' are dropped, and a repeated name keeps its last value.
   */
  lazy val cookies: Map[String, String] =
    exchange.getRequestHeaders.asScala.getOrElse("Cookie", Nil.asJava).asScala
      .flatMap(_.split(";")).map(_.trim.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
}

/** A signed-in page session. */
case class Session(id: String, userId: UserId, values: Map[String, String] = Map.empty)

/** A response other than JSON: raw bytes, or JSON with another status or extra headers. */
case class Response(status: Int, body: Any, headers: List[(String, String)] = Nil)

object Response {
  /** A file's content, named for download. */
  def download(name: String, body: Any): Response = Response(200, body, List("Content-Disposition" -> s"""attachment; filename="$name""""))
}

/**
 * Answered with 401 by handle.
 */
class NotSignedInException extends RuntimeException("Not signed in")

/**
 * Jackson mix-in: a User is written to JSON without its password.
 */
@JsonIgnoreProperties(Array("password"))
abstract class UserJson

/**
 * Leaves out java.awt.Point's location, a property that returns another Point.
 */
@JsonIgnoreProperties(Array("location"))
abstract class PointJson

/**
 * A temporary attachment is written without its content.
 */
@JsonIgnoreProperties(Array("content"))
abstract class TemporaryAttachmentJson

@Singleton
class WebServer @Inject() (
    contexts: Contexts,
    configuration: BacklogConfiguration,
    messages: BacklogMessages,
    signIn: SignIn,
    routes: Routes
) extends LazyLogging {

  import contexts.appOperations

  /**
   * Set by start; port and stop need start to have run first.
   */
  private var server: HttpServer = _

  /**
   * Shared by every request thread; dates are written as ISO text rather than numbers, and objects
   * with no properties give {} instead of failing.
   */
  val json: ObjectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .registerModule(new JavaTimeModule)
    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
    .addMixIn(classOf[User], classOf[UserJson])
    .addMixIn(classOf[java.awt.Point], classOf[PointJson])
    .addMixIn(classOf[backlog.domain.model.temp.TemporaryAttachment], classOf[TemporaryAttachmentJson])

  def port: Int = server.getAddress.getPort

  def start(): Unit = {
    val source = configuration.source
    server = HttpServer.create(new InetSocketAddress(source.getString("http.host", "127.0.0.1"), source.getInt("http.port", 8080)), 0)
    // At most 16 requests are handled at a time, and each of these threads blocks in Await while
    // its route runs.
    server.setExecutor(Executors.newFixedThreadPool(16))
    // One context takes every path; routing is done by handle.
    server.createContext("/", handle _)
    server.start()
  }

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit = {
    val result = try {
      val path    = exchange.getRequestURI.getRawPath
      val method  = exchange.getRequestMethod
      // The whole body is read up front, since fieldsOf and the upload handlers both need it.
      val body    = exchange.getRequestBody.readAllBytes()
      val request = Request(exchange, fieldsOf(exchange, body), Nil, None, body)
      // The session is attached before routing, so page sign-in and contextOf can see it.
      val withSession = request.copy(session = signIn.session(request))
      routes.find(method, path) match {
        // An unknown method and path pair fails with NoSuchElementException, answered 404.
        case None => Future.failed(new NoSuchElementException(s"No route for $method $path"))
        case Some((route, groups)) =>
          val routed = withSession.copy(path = groups)
          route.access match {
            // Public routes get null as their context.
            case Access.Public => route.run(routed, null)
            case Access.Api    => signIn.apiUser(routed).flatMap(signIn.contextOf(_, routed)).flatMap(route.run(routed, _))
            case Access.Page   => signIn.sessionUser(routed).flatMap(signIn.contextOf(_, routed)).flatMap(route.run(routed, _))
          }
      }
    } catch { case NonFatal(e) => Future.failed(e) }

    // Waits up to 60 seconds; a timeout is answered 500. A Response goes out as it is, Unit
    // becomes 204 with no body, and any other value is sent as JSON with 200.
    val response = try Await.result(result, 60.seconds) match {
      case r: Response => r
      case ()          => Response(204, ())
      case other       => Response(200, other)
    } catch {
      case e: NotSignedInException           => Response(401, Map("message" -> e.getMessage))
      case e: NoSuchElementException         => Response(404, Map("message" -> e.getMessage))
      case e: UnauthorizedOperationException => Response(403, Map("message" -> e.getMessage))
      case e: ValidationException =>
        // Each error's message key is looked up with its args, giving [{field, message}] under
        // errors.
        Response(400, Map("errors" -> e.errors.map(error => Map("field" -> error.fieldName, "message" -> messages(error.messageKey, error.args: _*)))))
      // Bad input of these kinds, including a bad number or date, is answered 400 with the
      // exception's message.
      case e @ (_: IllegalArgumentException | _: NoUpdateException | _: ResourceOverflowException | _: DateTimeParseException) =>
        Response(400, Map("message" -> e.getMessage))
      case e: NoCustomFieldLicenceException => Response(403, Map("message" -> e.getMessage))
      case e: IssueUpdateConflictException  => Response(409, Map("message" -> e.getMessage))
      case _: EditUserProfileException      => Response(400, Map("message" -> messages("err.invalid.icon")))
      // Anything else is logged with method and URI and answered 500; String.valueOf writes a null
      // message as "null".
      case NonFatal(e) =>
        logger.error(s"${exchange.getRequestMethod} ${exchange.getRequestURI} failed", e)
        Response(500, Map("message" -> String.valueOf(e.getMessage)))
    }
    write(exchange, response)
  }

  private def write(exchange: HttpExchange, response: Response): Unit = {
    // Extra headers, e.g. Content-Disposition from download, go out before the status line is
    // sent.
    response.headers.foreach { case (k, v) => exchange.getResponseHeaders.add(k, v) }
    // An ImageResource and a (name, stream, length) tuple have their stream read fully and closed;
    // byte arrays go as they are; anything else becomes JSON.
    val (contentType, bytes) = response.body match {
      case image: ImageResource => ("application/octet-stream", readAll(image.content))
      case (name: String, in: InputStream, _: Long) => ("application/octet-stream", readAll(in))
      case bytes: Array[Byte] => ("application/octet-stream", bytes)
      case body => ("application/json; charset=utf-8", json.writeValueAsBytes(body))
    }
    exchange.getResponseHeaders.set("Content-Type", contentType)
    if (response.status == 204) {
      // A length of -1 tells HttpServer there is no body.
      exchange.sendResponseHeaders(204, -1)
    } else {
      exchange.sendResponseHeaders(response.status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
    }
    exchange.close()
  }

  /**
   * The stream is closed even when reading fails.
   */
  private def readAll(in: InputStream): Array[Byte] = try in.readAllBytes() finally in.close()

  /** The query string's fields with the body's, read as a JSON object or as form fields. */
  private def fieldsOf(exchange: HttpExchange, bytes: Array[Byte]): Map[String, List[String]] = {
    val body = new String(bytes, StandardCharsets.UTF_8)
    val contentType = Option(exchange.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val bodyFields =
      // An octet-stream body is file content, so it gives no fields.
      if (contentType.startsWith("application/octet-stream")) Nil
      else if (contentType.startsWith("application/json") && body.trim.nonEmpty)
        // Top-level JSON keys become fields: an array gives one value per element, and any other
        // value its asText.
        json.readTree(body).fields().asScala.toList.map { e =>
          e.getKey -> (if (e.getValue.isArray) e.getValue.elements().asScala.map(_.asText).toList else List(e.getValue.asText))
        }
      else form(body)
    (form(Option(exchange.getRequestURI.getRawQuery).getOrElse("")) ++ bodyFields).groupBy(_._1).map {
      // Query and body fields of one name are merged with query values first, e.g. ?tag=a with
      // body tag=b gives tag -> [a, b].
      case (k, vs) => k -> vs.flatMap(_._2)
    }
  }

  private def form(text: String): List[(String, List[String])] =
    // Empty pieces from && or a trailing & are skipped.
    text.split("&").toList.filter(_.nonEmpty).map { pair =>
      // A key without '=' gets an empty value, e.g. flag gives flag -> [""].
      val Array(k, v) = (pair.split("=", 2) :+ "").take(2)
      // A trailing [] is stripped, so ids[]=1&ids[]=2 ends up as ids -> [1, 2] once fieldsOf
      // merges them.
      URLDecoder.decode(k, "UTF-8").stripSuffix("[]") -> List(URLDecoder.decode(v, "UTF-8"))
    }
}

