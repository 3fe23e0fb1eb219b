/*
 * Repositories, a validator and resource loading for spaces. SpaceRepository and
 * SpaceNotificationRepository keep rows in Tables and look them up with one, which fails with the
 * given message when nothing matches, or with find, which yields an Option. SpaceLogoRepository
 * and UserIconService both read classpath files through Resources.
 */
package backlog.domain.model.space

import java.io.InputStream
import javax.inject.Singleton

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class SpaceRepository {
  private[model] val spaces = new Table[SpaceId, Space](_.id)

  def spaceOfKey(spaceKey: String)(implicit io: IOContext): Future[Space] =
    // Matches by the exact key, so case and spaces count.
    spaces.one(s"No such space: $spaceKey")(_.spaceKey == spaceKey)

  /**
   * The id the caller gives is ignored; SpaceId(spaces.nextId()) takes its place.
   */
  def add(space: Space)(implicit io: IOContext): Future[Space] = spaces.put(space.copy(id = SpaceId(spaces.nextId())))

  /**
   * Stores the space as given, keeping its id.
   */
  def update(space: Space)(implicit io: IOContext): Future[Space] = spaces.put(space)

  def spaceOfId(spaceId: SpaceId)(implicit io: IOContext): Future[Space] = spaces.one(s"No such space: $spaceId")(_.id == spaceId)
}

object SpaceValidator extends Validator[Space] {
  val NameMaxLength = 255

  /**
   * At most one error: an empty or blank name wins over length. The emptiness test trims, but the
   * length test counts the untrimmed name, so 256 characters fail even when some are spaces.
   */
  override def test(a: Space)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    Future.successful(
      if (a.name.trim.isEmpty) List(ValidationError("name", "err.required.name"))
      else if (a.name.length > NameMaxLength) List(ValidationError("name", "err.stringlength.name", Seq(1, NameMaxLength)))
      else Nil
    )
}

/**
 * The space logo. No logo upload exists, so every space shows the logo shipped with the service.
 */
@Singleton
class SpaceLogoRepository {
  def logoOfSpace(space: Space): Future[(String, InputStream, Long)] = {
    // Read anew on each call; if logo.png is not on the classpath, Resources throws
    // NoSuchElementException.
    val bytes = Resources.bytes("logo.png")
    // The tuple is name, stream and byte count, the count taken from the array just read.
    Future.successful(("logo.png", new java.io.ByteArrayInputStream(bytes), bytes.length.toLong))
  }
}

private[space] object Resources {
  def bytes(path: String): Array[Byte] = {
    // The leading "/" makes the path absolute from the classpath root. getResourceAsStream returns
    // null for a missing file, which becomes NoSuchElementException with the path.
    val in = Option(getClass.getResourceAsStream("/" + path)).getOrElse(throw new NoSuchElementException(path))
    // finally closes the stream even when reading fails.
    try in.readAllBytes() finally in.close()
  }
}

@Singleton
class SpaceNotificationRepository {
  /**
   * Keyed by space id, so a space has at most one notification.
   */
  private val notifications = new Table[SpaceId, SpaceNotification](_.spaceId)

  def spaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[SpaceNotification] =
    notifications.one(s"No notification of space $spaceId")(_.spaceId == spaceId)

  def optSpaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Option[SpaceNotification]] =
    // Unlike spaceNotificationOfSpaceId, this one gives None rather than failing when the space
    // has none.
    Future.successful(notifications.find(_.spaceId == spaceId))

  def add(notification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification] = notifications.put(notification)

  /**
   * Same put as add; the space id decides which row it writes.
   */
  def update(notification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification] = notifications.put(notification)
}

@Singleton
class ServiceTypeRepository {
  private val types = new Table[ServiceTypeId, ServiceType](_.id)

  /**
   * None when no type has that id.
   */
  def findById(id: ServiceTypeId)(implicit io: IOContext): Future[Option[ServiceType]] = Future.successful(types.find(_.id == id))
}
