/*
 * Stores per-user notifications, plus records of which users were notified of a project activity
 * or a resource, and answers the count, page and mark-read queries over them. Each
 * NotificationRepository query starts from the receiver's rows, found by filtering the table on
 * receiverId. The resource-name strings built by NotifiedResourceName link the two repositories: a
 * notification carries one as resourceName, and NotifiedUserRepository finds users by the same
 * string. The curried overloads take IOContext explicitly and forward to the tupled forms.
 */
package backlog.domain.model.notification

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.{ Comment, CommentId, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestComment, PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.{ User, UserId }
import backlog.support.{ FlagQuery, IOContext, Pagination, Table }

import scala.concurrent.Future

/**
 * Prints the bare number, as in the "No such notification" message of markResourceAsRead.
 */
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
  /**
   * Keyed by notification id; private[model] lets other model code read the rows directly.
   */
  private[model] val notifications = new Table[NotificationId, Notification](_.id)

  /**
   * The receiver filter that every per-user query below starts from.
   */
  private def ofReceiver(userId: UserId) = notifications.filter(_.receiverId == userId)

  def add(notification: Notification)(implicit io: IOContext): Future[Notification] =
    // Whatever id the caller set is discarded; the stored copy gets the id from the table's
    // nextId.
    notifications.put(notification.copy(id = NotificationId(notifications.nextId())))

  def allNotificationOfReceiver(userId: UserId, pagination: Pagination)(implicit io: IOContext): Future[List[Notification]] =
    // Pages the receiver's rows, using the id value widened to Long as the paging key.
    Future.successful(pagination.page(ofReceiver(userId))(_.id.value.toLong))

  /**
   * DummyImplicit gives this overload a different erased signature from the tupled one, so both
   * can exist with the same name.
   */
  def allNotificationOfReceiver(userId: UserId)(pagination: Pagination)(io: IOContext)(implicit d: DummyImplicit): Future[List[Notification]] =
    allNotificationOfReceiver(userId, pagination)(io)

  def countNotificationOfReceiver(userId: UserId, alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] =
    // A notification is counted only when both flags pass their FlagQuery.
    Future.successful(ofReceiver(userId).count(n => alreadyRead.accepts(n.alreadyRead) && resourceAlreadyRead.accepts(n.resourceAlreadyRead)))

  def countNotificationOfReceiver(userId: UserId)(alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(io: IOContext)(
      implicit d: DummyImplicit): Future[Int] =
    countNotificationOfReceiver(userId, alreadyRead, resourceAlreadyRead)(io)

  /** Marks all the user's notifications read; returns how many changed. */
  def markAsRead(userId: UserId)(implicit io: IOContext): Future[Int] = {
    // Unread rows are gathered before any put, so the returned size is exactly the number flipped;
    // with 3 rows of which 1 is read, it returns 2.
    val unread = ofReceiver(userId).filterNot(_.alreadyRead)
    unread.foreach(n => notifications.put(n.copy(alreadyRead = true)))
    Future.successful(unread.size)
  }

  /** Marks the resource of the user's notification read; true when one changed. */
  def markResourceAsRead(userId: UserId, notificationId: NotificationId)(implicit io: IOContext): Future[Boolean] =
    // Only the user's own notifications are searched, so another receiver's id fails the same way
    // as a missing one.
    ofReceiver(userId).find(_.id == notificationId) match {
      // Goes by resource name, not id, so every notification of this user on the same resource
      // gets flagged, not only this one.
      case Some(n) => markResourceAsRead(userId, n.resourceName)
      case None    => Future.failed(new NoSuchElementException(s"No such notification: $notificationId"))
    }

  /** Marks the user's notifications on the resource read; true when one changed. */
  def markResourceAsRead(userId: UserId, resource: String)(implicit io: IOContext): Future[Boolean] = {
    // Rows already flagged are left out, so the result is false when nothing was left to change.
    val unread = notifications.filter(n => n.receiverId == userId && n.resourceName == resource && !n.resourceAlreadyRead)
    unread.foreach(n => notifications.put(n.copy(resourceAlreadyRead = true)))
    Future.successful(unread.nonEmpty)
  }

  /** The receiver's notifications with ids inside (minId, maxId), counted up to limit. */
  def countNotificationOfReceiver(userId: UserId, minId: Option[Long], maxId: Option[Long], limit: Int)(implicit io: IOContext): Future[Int] =
    // Both bounds are exclusive and None leaves that side open; with ids 1 to 10, minId 3 and
    // maxId 8, rows 4 to 7 match (4), and limit 2 makes the result 2.
    Future.successful(ofReceiver(userId).count(n => minId.forall(n.id.value > _) && maxId.forall(n.id.value < _)).min(limit))

  def countByUserIdAndAlreadyRead(userId: UserId, alreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] =
    // The resource-read flag is not filtered; only alreadyRead narrows the count.
    countNotificationOfReceiver(userId, alreadyRead, FlagQuery.Both)
}

/** Notifies users of changes; its work comes with the issue and comment services. */
@Singleton
class NotificationService

/** The one key of each notified comment. */
object NotifiedResourceName {
  /**
   * A comment name extends its issue's name with "/comment/<id>", so an issue's name is a prefix
   * of its comments' names.
   */
  def resourceNameOfIssue(projectId: ProjectId, issueId: IssueId): String = s"project/$projectId/issue/$issueId"

  def resourceNameOfComment(projectId: ProjectId, issueId: IssueId, commentId: CommentId): String =
    s"project/$projectId/issue/$issueId/comment/$commentId"

  def resourceNameOfPullRequestComment(projectId: ProjectId, pullRequestId: PullRequestId, commentId: PullRequestCommentId): String =
    // Pull request comments use a "pullRequest" segment, so they never match an issue comment's
    // name.
    s"project/$projectId/pullRequest/$pullRequestId/comment/$commentId"
}

/** A user notified of an activity; of a comment, also by its resource name. */
case class NotifiedUser(receiver: User, projectActivityId: Option[ProjectActivityId], resourceName: Option[String])

@Singleton
class NotifiedUserRepository {
  /**
   * Keyed on receiver, activity and resource name together, so one user can have rows for several
   * activities or resources.
   */
  private[model] val notified = new Table[(UserId, Option[ProjectActivityId], Option[String]), NotifiedUser](n =>
    (n.receiver.id, n.projectActivityId, n.resourceName))

  def add(notifiedUser: NotifiedUser)(implicit io: IOContext): Future[NotifiedUser] = notified.put(notifiedUser)

  def allNotifiedUserOfComment(comment: Comment)(implicit io: IOContext): Future[List[NotifiedUser]] =
    // Rebuilds the comment's resource name from its project, issue and id fields.
    allNotifiedOfResourceName(NotifiedResourceName.resourceNameOfComment(comment.projectId, comment.issueId, comment.id))

  def allNotifiedUserOfPullRequestComment(comment: PullRequestComment, projectId: ProjectId)(implicit io: IOContext): Future[List[NotifiedUser]] =
    allNotifiedOfResourceName(NotifiedResourceName.resourceNameOfPullRequestComment(projectId, comment.pullRequestId, comment.id))

  def allNotifiedOfProjectActivity(activityId: ProjectActivityId)(implicit io: IOContext): Future[List[NotifiedUser]] =
    // Option.contains means rows with no activity never match.
    Future.successful(notified.filter(_.projectActivityId.contains(activityId)))

  def allNotifiedOfResourceName(resourceName: String)(implicit io: IOContext): Future[List[NotifiedUser]] =
    // Rows with no resource name never match.
    Future.successful(notified.filter(_.resourceName.contains(resourceName)))
}
