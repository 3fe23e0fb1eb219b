/*
 * Adds, removes and edits the note of the calling user's watch on an issue. Each method runs its
 * work inside a block passed to userPrivilegeService.isMemberOfIssueId, which supplies the issue,
 * then unwraps the data field of the result. Repository calls use an IOContext taken from
 * ioContextProvider inside that block. New or changed watches must pass WatchValidator before they
 * are stored.
 */
package backlog.application.web.watch

import backlog.application.UserPrivilegeService
import backlog.domain.model.error.ValidationException
import backlog.domain.model.UserContext
import backlog.domain.model.watch.{ UserWatch, UserWatchRepository, WatchValidator }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.space.UserId
import backlog.support.{ Contexts, IOContext, IOContextProvider }
import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future

@Singleton
case class WatchApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    userWatchRepository: UserWatchRepository
) {
  import contexts.appOperations

  def addUserWatch(issueId: IssueId)(implicit ctx: UserContext): Future[(IssueId, UserId)] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (_, issue) =>
      implicit val io: IOContext = ioContextProvider.get
      val userWatch = issue.addUserWatch(None, ctx.user)
      // A Left from validation becomes a failed Future with ValidationException, so nothing is
      // added; on success the stored value is discarded and the pair of issue and user ids is
      // returned.
      WatchValidator.validate(userWatch).flatMap {
        case Right(a)     => userWatchRepository.add(a)
        case Left(errors) => Future.failed(new ValidationException(errors))
      }.map(_ => (issue.id, ctx.user.id))
    } map (_.data)

  def deleteUserWatch(issueId: IssueId)(implicit ctx: UserContext): Future[(IssueId, UserId)] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (_, issue) =>
      implicit val io: IOContext = ioContextProvider.get
      userWatchRepository.optUserWatchOfUserAndIssue(ctx.user.id, issueId).flatMap {
        case Some(userWatch) =>
          userWatchRepository.remove(userWatch.id).map(_ => (issue.id, ctx.user.id))
        // With no watch for this user and issue, a second delete fails here with
        // NoSuchElementException rather than succeeding silently.
        case None =>
          Future.failed(new NoSuchElementException)
      }
    } map (_.data)

  def updateNote(issueId: IssueId, note: String)(implicit ctx: UserContext): Future[UserWatch] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (_, _) =>
      implicit val io: IOContext = ioContextProvider.get
      userWatchRepository.optUserWatchOfUserAndIssue(ctx.user.id, issueId).flatMap {
        // Turns a missing watch into a failed Future, so the update step below runs only for an
        // existing watch.
        case Some(userWatch) => Future.successful(userWatch)
        case None            => Future.failed(new NoSuchElementException)
      }.flatMap { userWatch =>
        // The calling user's id is passed with the note, and the changed watch is validated again
        // before update.
        val updated = userWatch.updateNote(note, Some(ctx.user.id))
        WatchValidator.validate(updated).flatMap {
          case Right(a)     => userWatchRepository.update(a)
          case Left(errors) => Future.failed(new ValidationException(errors))
        }
      }
    } map (_.data)
}
