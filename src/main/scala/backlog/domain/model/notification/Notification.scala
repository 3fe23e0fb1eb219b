package backlog.domain.model.notification

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.{ CommentId, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.{ User, UserId }
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class NotificationId(value: Int) {
  override def toString: String = value.toString
}

/** A notice to receiverId about a resource (an issue, a comment, a pull request). */
case class Notification(
    id: NotificationId,
    receiverId: UserId,
    projectActivityId: ProjectActivityId,
    projectId: ProjectId,
    issueId: Option[IssueId],
    commentId: Option[CommentId],
    pullRequestId: Option[PullRequestId],
    pullRequestCommentId: Option[PullRequestCommentId],
    sender: UserId,
    resourceName: String,
    alreadyRead: Boolean,
    resourceAlreadyRead: Boolean,
    created: ZonedDateTime
)

@Singleton
class NotificationRepository {
  private[model] val notifications = new Table[NotificationId, Notification](_.id)

  /** Marks the user's notifications on the resource read; true when one changed. */
  def markResourceAsRead(userId: UserId, resource: String)(implicit io: IOContext): Future[Boolean] = {
    val unread = notifications.filter(n => n.receiverId == userId && n.resourceName == resource && !n.resourceAlreadyRead)
    unread.foreach(n => notifications.put(n.copy(resourceAlreadyRead = true)))
    Future.successful(unread.nonEmpty)
  }
}

/** Notifies users of changes; its work comes with the issue and comment services. */
@Singleton
class NotificationService

/** The one key of each notified comment. */
object NotifiedResourceName {
  def resourceNameOfComment(projectId: ProjectId, issueId: IssueId, commentId: CommentId): String =
    s"project/$projectId/issue/$issueId/comment/$commentId"

  def resourceNameOfPullRequestComment(projectId: ProjectId, pullRequestId: PullRequestId, commentId: PullRequestCommentId): String =
    s"project/$projectId/pullRequest/$pullRequestId/comment/$commentId"
}

/** A user notified of an issue's creation (by its activity) or of a comment (by its resource name). */
case class NotifiedUser(receiver: User, projectActivityId: Option[ProjectActivityId], resourceName: Option[String])

@Singleton
class NotifiedUserRepository {
  private[model] val notified = new Table[(UserId, Option[ProjectActivityId], Option[String]), NotifiedUser](n =>
    (n.receiver.id, n.projectActivityId, n.resourceName))

  def allNotifiedOfProjectActivity(activityId: ProjectActivityId)(implicit io: IOContext): Future[List[NotifiedUser]] =
    Future.successful(notified.filter(_.projectActivityId.contains(activityId)))

  def allNotifiedOfResourceName(resourceName: String)(implicit io: IOContext): Future[List[NotifiedUser]] =
    Future.successful(notified.filter(_.resourceName.contains(resourceName)))
}
