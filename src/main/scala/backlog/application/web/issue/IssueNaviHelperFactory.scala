/*
 * Builds an IssueNaviHelper for one issue by loading every issue id that matches the optional
 * query. It then finds the issue among those ids and fetches its immediate neighbours, with each
 * lookup a Future chained in sequence.
 */
package backlog
package application.web.issue

import javax.inject.{ Inject, Singleton }
import scala.concurrent.{ ExecutionContext, Future }
import backlog.domain.model._
import backlog.domain.model.issue._
import backlog.support.IOContext

@Singleton class IssueNaviHelperFactory @Inject() (
  issueRepository: IssueRepository
) {
  def create(
    issue: Issue,
    query: Option[WebFindIssueQuery]
  )(implicit ctx: UserContext, ioContext: IOContext, executor: ExecutionContext): Future[IssueNaviHelper] = {
    query match {
      case Some(q) =>
        for {
          ids <- issueRepository.allIssueIdsOfQuery(ctx.space.id, q.underlying, ctx.licence.attribute)
          numIssues = ids.length
          currentIssueIndex = ids.indexOf(issue.id) // 0始まり
          // Example: with ids [a, b, c] and current b, the index is 1, so a is loaded as prev and
          // c as next; the next fetch starts only after prev completes.
          prevIssue <- if (currentIssueIndex > 0) {
            issueRepository.issueOfId(ids(currentIssueIndex - 1), ctx.licence.attribute) map { Some(_) }
          } else Future.successful(None)
          // If the issue is not among the ids, the index is -1, so no prev is fetched but ids(0)
          // becomes next whenever ids is non-empty.
          nextIssue <- if (currentIssueIndex < (numIssues - 1)) {
            issueRepository.issueOfId(ids(currentIssueIndex + 1), ctx.licence.attribute) map { Some(_) }
          } else Future.successful(None)
        } yield IssueNaviHelper(query, numIssues, currentIssueIndex, issue, prevIssue, nextIssue, ids)
      case None =>
        // Without a query, the issue is treated as a one-item list at index 0 with no neighbours,
        // and the repository is not queried.
        Future.successful(IssueNaviHelper(query, 1, 0, issue, None, None, Nil))
    }
  }
}
