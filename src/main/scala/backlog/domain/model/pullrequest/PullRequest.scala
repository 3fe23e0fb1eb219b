/*
 * Models the pull requests of a Git repository, with their comments and attached files, each held
 * in a Table owned by its own repository class. A pull request gets a per-repository number from
 * nextNumber, separate from its Table id, so lookups by number must also give the repository.
 * Updates are applied as copies built from Option fields, and pullRequestUpdatedComment compares
 * the old and new pull request to build a comment recording what changed. Attachment records and
 * attachment bytes are stored apart; the bytes are keyed by space, project, repository and
 * attachment id, so a read needs all four to match.
 */
package backlog.domain.model.pullrequest

import java.io.{ ByteArrayInputStream, InputStream }
import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.{ Changelog, Issue, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ SpaceId, User, UserId }
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Pagination, Table }

import scala.concurrent.Future

case class PullRequestId(value: Int) {
  override def toString: String = value.toString
}

/**
 * The numeric id is what PullRequestStatus.apply parses back into a status.
 */
sealed abstract class PullRequestStatus(val id: Int)

object PullRequestStatus {
  case object Open   extends PullRequestStatus(1)
  case object Closed extends PullRequestStatus(2)
  case object Merged extends PullRequestStatus(3)

  def apply(id: Int): PullRequestStatus =
    // Only 1, 2 and 3 map to a status; any other id throws directly rather than returning a failed
    // Future.
    List(Open, Closed, Merged).find(_.id == id).getOrElse(throw new NoSuchElementException(s"No such pull request status: $id"))
}

/** A request to merge branch into base of a repository; number counts within the repository. */
case class PullRequest(id: PullRequestId, projectId: ProjectId, repositoryId: GitRepositoryId, number: Int, summary: String,
                       description: String, base: String, branch: String, status: PullRequestStatus, issueId: Option[IssueId],
                       assigneeId: Option[UserId], createdUserId: Option[UserId], created: ZonedDateTime, updatedUserId: Option[UserId],
                       updated: ZonedDateTime) {

  /** None leaves a field as it is. */
  def update(summary: Option[String], description: Option[String], issueId: Option[Option[IssueId]], assigneeId: Option[Option[UserId]],
             updatedUser: Option[User]): PullRequest =
    // updatedUserId is replaced, not kept, so passing updatedUser None clears it. An issueId of
    // Some(None) unlinks the issue.
    copy(summary = summary.getOrElse(this.summary), description = description.getOrElse(this.description),
      issueId = issueId.getOrElse(this.issueId), assigneeId = assigneeId.getOrElse(this.assigneeId),
      updatedUserId = updatedUser.map(_.id), updated = Now.zonedDateTime)
}

object PullRequest {
  def create(projectId: ProjectId, repositoryId: GitRepositoryId, number: Int, summary: String, description: String, base: String,
             branch: String, issueId: Option[IssueId] = None, assigneeId: Option[UserId] = None, createdUser: Option[User]): PullRequest = {
    val now = Now.zonedDateTime
    // Every new request starts Open; created and updated share one instant, and the creator is
    // also the first updater.
    PullRequest(PullRequestId(0), projectId, repositoryId, number, summary, description, base, branch, PullRequestStatus.Open, issueId,
      assigneeId, createdUser.map(_.id), now, createdUser.map(_.id), now)
  }
}

case class AddPullRequestCommand(summary: String, description: String, base: String, branch: String, issueId: Option[IssueId] = None,
                                 assigneeId: Option[UserId] = None, notifiedUserId: List[UserId] = Nil,
                                 attachmentId: List[TemporaryAttachmentId] = Nil)

/** None or Nil leaves a field as it is; comment: the text of the update's comment. */
case class UpdatePullRequestCommand(summary: Option[String] = None, description: Option[String] = None,
                                    issueId: Option[Option[IssueId]] = None, assigneeId: Option[Option[UserId]] = None,
                                    comment: Option[String] = None, notifiedUserId: List[UserId] = Nil,
                                    attachmentId: List[TemporaryAttachmentId] = Nil)

@Singleton
class PullRequestRepository {
  private[model] val pullRequests = new Table[PullRequestId, PullRequest](_.id)

  /**
   * The number is the highest in the repository plus one. The 0 seed makes the first request
   * number 1 and keeps max from throwing on an empty list. Numbers 1, 2 and 5 give 6, so gaps are
   * never refilled.
   */
  private[pullrequest] def nextNumber(repositoryId: GitRepositoryId): Int =
    (0 :: pullRequests.filter(_.repositoryId == repositoryId).map(_.number)).max + 1

  def pullRequestOfNumber(repositoryId: GitRepositoryId, number: Int)(implicit io: IOContext): Future[PullRequest] =
    // Numbers repeat across repositories, so the repository must match too.
    pullRequests.one(s"No such pull request: $number")(p => p.repositoryId == repositoryId && p.number == number)

  def pullRequestOfId(pullRequestId: PullRequestId)(implicit io: IOContext): Future[PullRequest] =
    pullRequests.one(s"No such pull request: $pullRequestId")(_.id == pullRequestId)

  /** The repository's pull requests newest first; an empty list accepts any value. */
  private def ofQuery(repositoryId: GitRepositoryId, statusId: List[PullRequestStatus], assigneeId: List[UserId], issueId: List[IssueId],
                      createdUserId: List[UserId]) = {
    // A non-empty list matches an optional field only when that field is set: with assigneeId
    // List(u), an unassigned request is excluded.
    def in[A](values: List[A], value: Option[A]) = values.isEmpty || value.exists(values.contains)
    // Sorting by the negated number puts the highest-numbered request first.
    pullRequests.filter(p => p.repositoryId == repositoryId && in(statusId, Some(p.status)) && in(assigneeId, p.assigneeId) &&
      in(issueId, p.issueId) && in(createdUserId, p.createdUserId)).sortBy(-_.number)
  }

  def allPullRequestOfQuery(repositoryId: GitRepositoryId, statusId: List[PullRequestStatus], assigneeId: List[UserId], issueId: List[IssueId],
                            createdUserId: List[UserId], offset: Option[Int], count: Int)(implicit io: IOContext): Future[List[PullRequest]] =
    // An offset of None starts at 0, and slice clamps to the list, so an offset past the end gives
    // an empty page. An offset of 20 with a count of 10 returns positions 20 to 29.
    Future.successful(ofQuery(repositoryId, statusId, assigneeId, issueId, createdUserId).slice(offset.getOrElse(0), offset.getOrElse(0) + count))

  /** How many pull requests the conditions select, whatever page offset and count give. */
  def countPullRequestOfQuery(repositoryId: GitRepositoryId, statusId: List[PullRequestStatus], assigneeId: List[UserId], issueId: List[IssueId],
                              createdUserId: List[UserId], offset: Option[Int], count: Int)(implicit io: IOContext): Future[Int] =
    Future.successful(ofQuery(repositoryId, statusId, assigneeId, issueId, createdUserId).size)

  def allPullRequestOfIssue(projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[List[PullRequest]] =
    // Scoped to the project, so the issue id is matched only among that project's pull requests.
    Future.successful(pullRequests.filter(p => p.projectId == projectId && p.issueId.contains(issueId)))

  /**
   * A request counts once even when the user both created it and is its assignee.
   */
  private def ofUser(userId: UserId)(p: PullRequest) = p.createdUserId.contains(userId) || p.assigneeId.contains(userId)

  /**
   * Counts across every project and repository.
   */
  def countByCreatedOrAssigned(userId: UserId)(implicit io: IOContext): Future[Int] = Future.successful(pullRequests.filter(ofUser(userId)).size)

  /** The pull requests the user created or is assigned to within the projects, newest first. */
  def allMyRequest(userId: UserId, projectIds: List[ProjectId])(implicit io: IOContext): Future[List[PullRequest]] =
    // Ordered by last update, not by number, with the most recently updated first.
    Future.successful(pullRequests.filter(p => ofUser(userId)(p) && projectIds.contains(p.projectId)).sortBy(p => -p.updated.toEpochSecond))

  def add(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest] =
    // Any id on the given pull request is replaced by the Table's next id.
    pullRequests.put(pullRequest.copy(id = PullRequestId(pullRequests.nextId())))

  def update(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest] = pullRequests.put(pullRequest)
}

case class PullRequestCommentId(value: Int) {
  override def toString: String = value.toString
}

/** A comment on a pull request; an update's comment carries the changes. */
case class PullRequestComment(id: PullRequestCommentId, pullRequestId: PullRequestId, content: Option[String], changeLog: List[Changelog],
                              createdUserId: Option[UserId], created: ZonedDateTime, updatedUserId: Option[UserId], updated: ZonedDateTime) {
  /**
   * Only the author may edit, so a comment with no creator can be edited by no one.
   */
  def canUpdate(userId: UserId): Boolean = createdUserId.contains(userId)

  def update(content: String, updatedUserId: UserId): PullRequestComment =
    // Editing replaces the text but keeps the change log.
    copy(content = Some(content), updatedUserId = Some(updatedUserId), updated = Now.zonedDateTime)
}

object PullRequestComment {
  def create(pullRequestId: PullRequestId, content: String, createdUser: Option[User], changeLog: List[Changelog] = Nil): PullRequestComment = {
    val now = Now.zonedDateTime
    // An empty text is stored as None, so a comment can carry only a change log.
    PullRequestComment(PullRequestCommentId(0), pullRequestId, Some(content).filter(_.nonEmpty), changeLog, createdUser.map(_.id), now,
      createdUser.map(_.id), now)
  }

  /** The comment of an update by its updater, with one change entry per changed field. */
  def pullRequestUpdatedComment(oldPullRequest: PullRequest, oldIssue: Option[Issue], newPullRequest: PullRequest, newIssue: Option[Issue],
                                content: Option[String]): PullRequestComment = {
    // The issue shows as its key when the Issue is loaded, as the raw id otherwise, and as None
    // when unlinked. Pass loaded issues for both sides alike, or an unchanged link can compare as
    // different.
    def issue(p: PullRequest, loaded: Option[Issue]) = loaded.map(_.issueKey.toString).orElse(p.issueId.map(_.toString))
    // Fields are compared as strings and only the differing ones are kept, so changing just the
    // summary yields one entry. Summary and description are always Some, so their entries appear
    // only when the text changes.
    val changes = List(
      Changelog("summary", Some(oldPullRequest.summary), Some(newPullRequest.summary)),
      Changelog("description", Some(oldPullRequest.description), Some(newPullRequest.description)),
      Changelog("issue", issue(oldPullRequest, oldIssue), issue(newPullRequest, newIssue)),
      Changelog(Changelog.fieldAssignee, oldPullRequest.assigneeId.map(_.toString), newPullRequest.assigneeId.map(_.toString))
    ).filter(c => c.originalValue != c.newValue)
    val now = Now.zonedDateTime
    // The author is taken from the new pull request's updatedUserId, so call this after
    // PullRequest.update has set it.
    PullRequestComment(PullRequestCommentId(0), newPullRequest.id, content.filter(_.nonEmpty), changes, newPullRequest.updatedUserId, now,
      newPullRequest.updatedUserId, now)
  }
}

@Singleton
class PullRequestCommentRepository {
  private[model] val comments = new Table[PullRequestCommentId, PullRequestComment](_.id)

  def commentOfId(commentId: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] =
    comments.one(s"No such pull request comment: $commentId")(_.id == commentId)

  def commentOfId(pullRequestId: PullRequestId, commentId: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] =
    // Also checks that the comment belongs to the given pull request, which the one-argument form
    // does not.
    comments.one(s"No such pull request comment: $commentId")(c => c.id == commentId && c.pullRequestId == pullRequestId)

  def allCommentsOfPullRequest(pullRequestId: PullRequestId, pagination: Pagination)(implicit io: IOContext): Future[List[PullRequestComment]] =
    // Pagination.page is given the comment id as a Long key.
    Future.successful(pagination.page(comments.filter(_.pullRequestId == pullRequestId))(_.id.value.toLong))

  def countAllCommentsOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[Int] =
    Future.successful(comments.filter(_.pullRequestId == pullRequestId).size)

  def add(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment] =
    comments.put(comment.copy(id = PullRequestCommentId(comments.nextId())))

  def update(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment] = comments.put(comment)
}

case class PullRequestAttachmentId(value: Int) {
  override def toString: String = value.toString
}

/** A pull request's file; its bytes are kept apart, see PullRequestAttachmentFileRepository. */
case class PullRequestAttachment(id: PullRequestAttachmentId, pullRequestId: PullRequestId, name: String, size: Long,
                                 createdUserId: Option[UserId], created: ZonedDateTime)

@Singleton
class PullRequestAttachmentRepository {
  private[model] val attachments = new Table[PullRequestAttachmentId, PullRequestAttachment](_.id)

  def attachmentOfId(pullRequestId: PullRequestId, attachmentId: PullRequestAttachmentId)(implicit io: IOContext): Future[PullRequestAttachment] =
    // Both ids must match, so an attachment cannot be reached through another pull request.
    attachments.one(s"No such attachment: $attachmentId")(a => a.id == attachmentId && a.pullRequestId == pullRequestId)

  def allAttachmentOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[List[PullRequestAttachment]] =
    Future.successful(attachments.filter(_.pullRequestId == pullRequestId))

  def add(attachment: PullRequestAttachment)(implicit io: IOContext): Future[PullRequestAttachment] =
    attachments.put(attachment.copy(id = PullRequestAttachmentId(attachments.nextId())))

  /**
   * Removes only the record; the bytes in PullRequestAttachmentFileRepository are removed by a
   * separate call.
   */
  def remove(attachmentId: PullRequestAttachmentId)(implicit io: IOContext): Future[Unit] = attachments.remove(_.id == attachmentId)
}

/** The bytes of the attachments, in memory, by space, project, repository and attachment. */
@Singleton
class PullRequestAttachmentFileRepository {
  private type Key = (SpaceId, ProjectId, GitRepositoryId, PullRequestAttachmentId)
  /**
   * Each row pairs the key with the bytes, and the Table is keyed by the tuple's first element.
   */
  private val files = new Table[Key, (Key, Array[Byte])](_._1)

  def getInputStream(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId)(
      implicit io: IOContext): Future[InputStream] =
    // Each read wraps the stored array in a new ByteArrayInputStream; a missing entry gives a
    // failed Future instead of throwing.
    files.find(_._1 == ((spaceId, projectId, repositoryId, attachment.id))).fold(
      Future.failed[InputStream](new NoSuchElementException(s"No file of attachment ${attachment.id}")))(f => Future.successful(new ByteArrayInputStream(f._2)))

  def add(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId, content: Array[Byte])(
      implicit io: IOContext): Future[Unit] = {
    // Stored under the same four-part key that getInputStream and remove rebuild, so all three
    // calls must be given the same space, project and repository.
    files.put((spaceId, projectId, repositoryId, attachment.id) -> content)
    Future.successful(())
  }

  def remove(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId)(
      implicit io: IOContext): Future[Unit] =
    files.remove(_._1 == ((spaceId, projectId, repositoryId, attachment.id)))
}
