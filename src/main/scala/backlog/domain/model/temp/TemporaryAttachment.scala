/*
 * Holds uploaded files in memory before they are attached, and resolves them only for the user who
 * uploaded them. TemporaryAttachment.create stamps the time with id 0, and store replaces that id
 * with the table's next one. The service turns a list of ids into the caller's attachments and
 * fails if any id is not theirs. attachmentIdsOfCreated and remove serve clearing out old uploads.
 */
package backlog.domain.model.temp

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class TemporaryAttachmentId(value: Int) {
  override def toString: String = value.toString
}

/** An uploaded file not yet attached to anything; it expires after a while. */
case class TemporaryAttachment(id: TemporaryAttachmentId, filename: String, size: Int, content: Option[Array[Byte]],
                               createdUserId: UserId, created: ZonedDateTime)

object TemporaryAttachment {
  def create(filename: String, size: Int, content: Option[Array[Byte]], createdUserId: UserId): TemporaryAttachment =
    TemporaryAttachment(TemporaryAttachmentId(0), filename, size, content, createdUserId, Now.zonedDateTime)
}

@Singleton
class TemporaryAttachmentRepository {
  private val attachments = new Table[TemporaryAttachmentId, TemporaryAttachment](_.id)

  def countOfCreatedUserId(userId: UserId)(implicit io: IOContext): Future[Int] =
    Future.successful(attachments.filter(_.createdUserId == userId).size)

  def store(attachment: TemporaryAttachment)(implicit io: IOContext): Future[TemporaryAttachment] =
    attachments.put(attachment.copy(id = TemporaryAttachmentId(attachments.nextId())))

  def attachmentIdsOfCreated(before: ZonedDateTime)(implicit io: IOContext): Future[List[TemporaryAttachmentId]] =
    // Strictly before: an attachment created exactly at before is not returned.
    Future.successful(attachments.filter(_.created.isBefore(before)).map(_.id))

  def remove(id: TemporaryAttachmentId)(implicit io: IOContext): Future[Unit] = attachments.remove(_.id == id)

  /** The user's own attachments among ids. */
  def attachmentOfIdsAndUserId(ids: List[TemporaryAttachmentId], userId: UserId)(implicit io: IOContext): Future[List[TemporaryAttachment]] =
    Future.successful(attachments.filter(a => ids.contains(a.id) && a.createdUserId == userId))
}

@Singleton
class TemporaryAttachmentService @Inject() (temporaryAttachmentRepository: TemporaryAttachmentRepository) {

  /** The caller's own attachments among ids; an id that is not one of them fails. */
  def ownAttachmentsOfIds(ids: List[TemporaryAttachmentId])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[List[TemporaryAttachment]] =
    // Ids are deduplicated before lookup and comparison, and another user's attachment counts as
    // missing. E.g. ids 3, 3, 5 where the caller owns only 3: found is [3], missing is [5], and
    // the future fails naming attachmentId:5.
    temporaryAttachmentRepository.attachmentOfIdsAndUserId(ids.distinct, ctx.user.id).flatMap { found =>
      ids.distinct.diff(found.map(_.id)) match {
        case Nil     => Future.successful(found)
        case missing => Future.failed(new NoSuchElementException(s"No such TemporaryAttachment. (attachmentId:${missing.mkString(",")})"))
      }
    }

  /**
   * Varargs form of the list version.
   */
  def ownAttachmentsOfIds(ids: TemporaryAttachmentId*)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[List[TemporaryAttachment]] = ownAttachmentsOfIds(ids.toList)
}
