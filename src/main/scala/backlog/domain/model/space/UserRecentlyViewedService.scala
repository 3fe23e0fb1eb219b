/*
 * Keeps the list of issues a user has recently viewed: opening an issue removes its old record and
 * adds a new one stamped now.
 */
package backlog.domain.model.space

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Issue, UserRecentIssue, UserRecentIssueRepository }
import backlog.domain.model.time.Now
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class UserRecentlyViewedService @Inject() (userRecentIssueRepository: UserRecentIssueRepository) {

  /** Records the issue as the newest one the user viewed, once per issue. */
  def addRecentlyViewedIssue(issue: Issue)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    // Steps run in order: remove first, so the new record isn't caught by it and each issue
    // appears once, as the newest.
    for {
      _ <- userRecentIssueRepository.remove(ctx.user.id, issue.id)
      // 0 is passed as the record's id.
      _ <- userRecentIssueRepository.add(UserRecentIssue(0, ctx.user.id, issue.projectId, issue.id, Now.zonedDateTime))
    } yield ()
}
