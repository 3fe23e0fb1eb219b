/*
 * Tracks which issues a user watches, in memory, with two separate notions of read. alreadyRead is
 * set per watch by markAsRead. The other notion holds when the user's last look at the list,
 * stamped on all of their watches by markAsChecked, came after the issue's newest change. For that
 * second test the repository reads the issue and comment tables of the injected repositories
 * directly. Listings sort by watch id and are cut by offset and limit, and WatchValidator bounds
 * the note's length.
 */
package backlog.domain.model.watch

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.domain.model.issue.{ CommentRepository, IssueId, IssueRepository }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ FlagQuery, IOContext, Order, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class WatchId(value: Int) {
  override def toString: String = value.toString
}

/** A user's watch of an issue; lastCheckedTime is when the user last looked at the watch list. */
case class UserWatch(id: WatchId, userId: UserId, projectId: ProjectId, issueId: IssueId, note: Option[String],
                     lastContentUpdated: ZonedDateTime, lastCheckedTime: Option[ZonedDateTime], alreadyRead: Boolean,
                     updatedUserId: Option[UserId], created: ZonedDateTime) {
  /**
   * Editing the note also moves lastContentUpdated to now and records who edited it.
   */
  def updateNote(note: String, updatedUserId: Option[UserId]): UserWatch =
    copy(note = Some(note), updatedUserId = updatedUserId, lastContentUpdated = Now.zonedDateTime)
}

case class UserWatchQuery(limit: Int = 20, offset: Int = 0, order: Order = Order.Descending)

@Singleton
class UserWatchRepository @Inject() (issueRepository: IssueRepository, commentRepository: CommentRepository) {
  private[model] val watches = new Table[WatchId, UserWatch](_.id)

  private def page(list: List[UserWatch], query: UserWatchQuery) = {
    // Ids grow with each add, so id order is creation order; e.g. ids 1 to 5 with Descending,
    // offset 1 and limit 2 give [4, 3].
    val sorted = list.sortBy(_.id.value)
    (if (query.order == Order.Ascending) sorted else sorted.reverse).slice(query.offset, query.offset + query.limit)
  }

  /** Checked after the newest change of the issue: its latest comment, else the issue itself. */
  private def resourceAlreadyRead(watch: UserWatch) = {
    val comments = commentRepository.comments.filter(_.issueId == watch.issueId)
    // The newest comment's updated time is used whenever the issue has comments, even if the issue
    // itself changed later; with no comments and no such issue, changed is None.
    val changed  = if (comments.isEmpty) issueRepository.issues.find(_.id == watch.issueId).map(_.updated) else Some(comments.map(_.updated).maxBy(_.toInstant))
    // A watch never checked is never read; when changed is None, any check time counts as read,
    // and otherwise the check must come strictly later.
    watch.lastCheckedTime.exists(checked => changed.forall(checked.isAfter))
  }

  def userWatchOfId(watchId: WatchId)(implicit io: IOContext): Future[UserWatch] = watches.one(s"No such watch: $watchId")(_.id == watchId)

  def allWatchingsOfUser(userId: UserId, query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]] =
    Future.successful(page(watches.filter(_.userId == userId), query))

  def watchingsOfUserByProjectIds(userId: UserId, projectIds: List[ProjectId], query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]] =
    Future.successful(page(watches.filter(w => w.userId == userId && projectIds.contains(w.projectId)), query))

  def countWatchingsOfUser(userId: UserId, alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] =
    // Both flags go through FlagQuery.accepts, the second against the read state computed above.
    Future.successful(watches.filter(w => w.userId == userId && alreadyRead.accepts(w.alreadyRead) &&
      resourceAlreadyRead.accepts(this.resourceAlreadyRead(w))).size)

  def optUserWatchOfUserAndIssue(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Option[UserWatch]] =
    Future.successful(watches.find(w => w.userId == userId && w.issueId == issueId))

  def add(userWatch: UserWatch)(implicit io: IOContext): Future[UserWatch] = watches.put(userWatch.copy(id = WatchId(watches.nextId())))

  def update(userWatch: UserWatch)(implicit io: IOContext): Future[UserWatch] = watches.put(userWatch)

  def remove(watchId: WatchId)(implicit io: IOContext): Future[Unit] = watches.remove(_.id == watchId)

  /** Stamps the check time on all the user's watches. */
  def markAsChecked(userId: UserId)(implicit io: IOContext): Future[Unit] = {
    // One timestamp for all of the user's watches, so every watch carries the same check time.
    val now = Now.zonedDateTime
    watches.filter(_.userId == userId).foreach(w => watches.put(w.copy(lastCheckedTime = Some(now))))
    Future.successful(())
  }

  def markAsRead(watchId: WatchId)(implicit io: IOContext): Future[Unit] =
    // An unknown id fails the future; otherwise only alreadyRead changes.
    watches.find(_.id == watchId).fold(Future.failed[Unit](new NoSuchElementException(s"No such watch: $watchId"))) { w =>
      watches.put(w.copy(alreadyRead = true))
      Future.successful(())
    }
}

object WatchValidator extends Validator[UserWatch] {
  val NoteMaxLength = 1000

  override def test(a: UserWatch)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    Future.successful(
      if (a.note.exists(_.length > NoteMaxLength)) List(ValidationError("note", "err.stringlength.note", Seq(0, NoteMaxLength))) else Nil)
}
