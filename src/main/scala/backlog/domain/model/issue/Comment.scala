/*
 * Stores issue comments, each with its field changelog, and issue attachments with their bytes,
 * each kind in a Table-backed repository. CommentRepository answers every per-issue query from
 * ofIssue, which lists the issue's comments in ascending id order, and then narrows, reverses or
 * pages that list. AttachmentRepository keeps metadata and bytes in two tables under the same
 * AttachmentId; add assigns that id and remove clears both tables. Both add methods replace the
 * caller's id with the table's nextId, so callers in this package build rows with id 0.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.{ SpaceId, User, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Pagination, Table }

import scala.concurrent.Future

case class CommentId(value: Int) {
  override def toString: String = value.toString
}

/** One field change recorded on a comment. */
case class Changelog(field: String, originalValue: Option[String], newValue: Option[String])

object Changelog {
  /**
   * The changelog field name that updateIssue uses when it logs an assignee change; code that
   * reads changelogs must match this exact string.
   */
  val fieldAssignee = "assigner"
}

case class Comment(
    id: CommentId,
    issueId: IssueId,
    projectId: ProjectId,
    content: Option[String],
    changelog: List[Changelog],
    createdUser: Option[User],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) {
  /**
   * None whenever createdUser is None; the id is read from the embedded User, not stored
   * separately.
   */
  def createdUserId: Option[UserId] = createdUser.map(_.id)
}

object Comment {
  /** The comment that records an attachment's removal. */
  def removedAttachmentComment(issue: Issue, attachment: Attachment, user: Option[User]): Comment = {
    // One timestamp serves as both created and updated, so a fresh removal comment reads as never
    // edited.
    val now = Now.zonedDateTime
    // The entry carries the attachment's name as the original value and None as the new value,
    // which marks a removal; CommentRepository.add overwrites the id.
    Comment(CommentId(0), issue.id, issue.projectId, None, List(Changelog("attachment", Some(attachment.name), None)), user, now,
      user.map(_.id), now)
  }
}

@Singleton
class CommentRepository {
  private[model] val comments = new Table[CommentId, Comment](_.id)

  /**
   * Every per-issue query below starts from this list, in ascending comment id order.
   */
  private def ofIssue(issueId: IssueId) = comments.filter(_.issueId == issueId).sortBy(_.id.value)

  def commentOfId(commentId: CommentId)(implicit io: IOContext): Future[Comment] =
    comments.one(s"No such comment: $commentId")(_.id == commentId)

  /**
   * Both ids must match, so a comment id that exists under a different issue is not found here.
   */
  def commentOfId(issueId: IssueId, commentId: CommentId)(implicit io: IOContext): Future[Comment] =
    comments.one(s"No such comment: $commentId")(c => c.id == commentId && c.issueId == issueId)

  def allCommentsOfIssue(issueId: IssueId, pagination: Pagination)(implicit io: IOContext): Future[List[Comment]] =
    Future.successful(pagination.page(ofIssue(issueId))(_.id.value.toLong))

  /** A page from fromId (itself only when includeOrigin), towards newer comments when newer, at most limit. */
  def allCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int, min: Option[Int], newer: Boolean)(
      implicit io: IOContext): Future[List[Comment]] = {
    // newer walks ids upwards, otherwise downwards; with ids 1 to 5, fromId 3, includeOrigin false
    // and limit 10, newer gives 4, 5 and older gives 2, 1.
    val all = if (newer) ofIssue(issueId) else ofIssue(issueId).reverse
    val from = fromId.fold(all) { id =>
      // A fromId that is not among the issue's comments leaves nothing after dropWhile, so the
      // page is empty rather than starting from the first comment.
      all.dropWhile(_.id != id) match {
        case origin :: rest => if (includeOrigin) origin :: rest else rest
        case Nil            => Nil
      }
    }
    // A limit of zero or less gives an empty page.
    Future.successful(from.take(limit))
  }

  def countAllCommentsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int] = Future.successful(ofIssue(issueId).size)

  def add(comment: Comment)(implicit io: IOContext): Future[Comment] = comments.put(comment.copy(id = CommentId(comments.nextId())))

  def update(comment: Comment)(implicit io: IOContext): Future[Comment] = comments.put(comment)

  def allCommentIdsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[CommentId]] = Future.successful(ofIssue(issueId).map(_.id))

  def commentContentOfId(commentId: CommentId)(implicit io: IOContext): Future[Option[String]] =
    Future.successful(comments.find(_.id == commentId).flatMap(_.content))

  /** The characters of all the issue's comments. */
  def sizeOfAllContentByIssue(issueId: IssueId)(implicit io: IOContext): Future[Int] =
    Future.successful(ofIssue(issueId).flatMap(_.content).map(_.length).sum)

  def allCommentContentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[String]] =
    Future.successful(ofIssue(issueId).flatMap(_.content))

  /** The project's newest comments, at most limit. */
  def recentlyUpdatedComments(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[Comment]] =
    // Sorted by the updated second, newest first, then by id, highest first; updates within the
    // same second are ordered by id alone.
    Future.successful(comments.filter(_.projectId == projectId).sortBy(c => (-c.updated.toEpochSecond, -c.id.value)).take(limit))

  /** The comments updated after since, in order, the newest limit of them. */
  def allLatestCommentOfIssue(issueId: IssueId, since: Option[ZonedDateTime], limit: Int, min: Option[Int])(
      implicit io: IOContext): Future[List[Comment]] =
    // since is exclusive and None keeps every comment; takeRight keeps the highest ids while the
    // result stays ascending, so matches with ids 1 to 10 and limit 3 give 8, 9, 10.
    Future.successful(ofIssue(issueId).filter(c => since.forall(c.updated.isAfter)).takeRight(limit))

  def optLatestUpdatedComment(issueId: IssueId)(implicit io: IOContext): Future[Option[Comment]] =
    // sortBy is stable, so among comments that share the latest updated instant the one with the
    // highest id is returned; an issue without comments gives None.
    Future.successful(ofIssue(issueId).sortBy(_.updated.toInstant).lastOption)

  /** The comment written by the change of the issue at issueUpdated. */
  def optMarkedComment(issueId: IssueId, issueUpdated: ZonedDateTime)(implicit io: IOContext): Future[Option[Comment]] =
    // isEqual compares instants, so a different zone offset still matches; updateIssue writes its
    // comment with created equal to the issue's new updated time.
    Future.successful(ofIssue(issueId).find(_.created.isEqual(issueUpdated)))

  def remove(commentId: CommentId)(implicit io: IOContext): Future[Unit] = comments.remove(_.id == commentId)
}

case class AttachmentId(value: Int) {
  override def toString: String = value.toString
}

/** An issue's file; its bytes are kept apart, see AttachmentRepository.contentOfId. */
case class Attachment(id: AttachmentId, issueId: IssueId, projectId: ProjectId, name: String, size: Long, createdUserId: Option[UserId],
                      created: ZonedDateTime)

@Singleton
class AttachmentRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val attachments = new Table[AttachmentId, Attachment](_.id)
  /**
   * Bytes live in a second table whose rows are (id, bytes) pairs keyed by the first element, so
   * metadata lookups never carry the content.
   */
  private val contents           = new Table[AttachmentId, (AttachmentId, Array[Byte])](_._1)

  def attachmentOfId(issueId: IssueId, attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment] =
    attachments.one(s"No such attachment: $attachmentId")(a => a.id == attachmentId && a.issueId == issueId)

  def attachmentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment] =
    attachments.one(s"No such attachment: $attachmentId")(_.id == attachmentId)

  def allAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[Attachment]] =
    Future.successful(attachments.filter(_.issueId == issueId))

  def contentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Array[Byte]] =
    // Missing bytes fail the future with NoSuchElementException instead of giving an empty array.
    contents.find(_._1 == attachmentId).fold(Future.failed[Array[Byte]](new NoSuchElementException(s"No content of attachment $attachmentId")))(c =>
      Future.successful(c._2))

  /** The ids among ids that still exist. */
  def attachmentIdsOfIds(ids: List[AttachmentId])(implicit io: IOContext): Future[List[AttachmentId]] =
    // Keeps the order of ids and any duplicates in it; each id costs one scan of the table.
    Future.successful(ids.filter(id => attachments.find(_.id == id).isDefined))

  def countAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int] = Future.successful(attachments.filter(_.issueId == issueId).size)

  /** The bytes of all issue attachments of the space. */
  def attachmentTotalSizeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    // An attachment whose project is not in projectRepository.projects counts towards no space.
    Future.successful(attachments.filter(a => projectRepository.projects.find(_.id == a.projectId).exists(_.spaceId == spaceId)).map(_.size).sum)

  def add(attachment: Attachment, content: Array[Byte])(implicit io: IOContext): Future[Attachment] = {
    // One id keys both tables; the bytes are put first, and only the future of the metadata put is
    // returned.
    val id = AttachmentId(attachments.nextId())
    contents.put(id -> content)
    attachments.put(attachment.copy(id = id))
  }

  def remove(attachmentId: AttachmentId)(implicit io: IOContext): Future[Unit] = {
    // Bytes are removed before the metadata; only the future of the metadata removal is returned.
    contents.remove(_._1 == attachmentId)
    attachments.remove(_.id == attachmentId)
  }
}
