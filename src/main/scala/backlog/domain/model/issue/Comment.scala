package backlog.domain.model.issue

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ User, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class CommentId(value: Int) {
  override def toString: String = value.toString
}

/** One field change recorded on a comment. */
case class Changelog(field: String, originalValue: Option[String], newValue: Option[String])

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
  def createdUserId: Option[UserId] = createdUser.map(_.id)
}

@Singleton
class CommentRepository {
  private[model] val comments = new Table[CommentId, Comment](_.id)

  def commentOfId(commentId: CommentId)(implicit io: IOContext): Future[Comment] =
    comments.one(s"No such comment: $commentId")(_.id == commentId)

  def add(comment: Comment)(implicit io: IOContext): Future[Comment] = comments.put(comment.copy(id = CommentId(comments.nextId())))

  /** The project's newest comments, at most limit. */
  def recentlyUpdatedComments(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[Comment]] =
    Future.successful(comments.filter(_.projectId == projectId).sortBy(c => (-c.updated.toEpochSecond, -c.id.value)).take(limit))
}

@Singleton
class CommentService @Inject() (commentRepository: CommentRepository) {

  def addComment(issue: Issue, content: String, notifiedUserIds: List[UserId] = Nil)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Comment] = {
    val now = Now.zonedDateTime
    commentRepository.add(Comment(CommentId(0), issue.id, issue.projectId, Some(content), Nil, Some(ctx.user), now, Some(ctx.user.id), now))
  }
}

case class AttachmentId(value: Int) {
  override def toString: String = value.toString
}

case class Attachment(id: AttachmentId, issueId: IssueId, name: String, size: Long)

@Singleton
class AttachmentRepository {
  private[model] val attachments = new Table[AttachmentId, Attachment](_.id)

  /** The ids among ids that still exist. */
  def attachmentIdsOfIds(ids: List[AttachmentId])(implicit io: IOContext): Future[List[AttachmentId]] =
    Future.successful(ids.filter(id => attachments.find(_.id == id).isDefined))
}
