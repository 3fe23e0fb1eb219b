/*
 * Builds a view object for each pull request by loading, asynchronously, its git repository, its
 * attachments and, if it links an issue, that issue as JSON. The lookups run one after another,
 * and the list form builds one such chain per pull request.
 */
package backlog.application.web.pullrequest

import scala.concurrent.{Future, ExecutionContext}
import javax.inject._

import backlog.support.IOContext
import backlog.domain.model._
import backlog.domain.model.pullrequest._
import backlog.domain.model.git._
import backlog.domain.model.issue._
import backlog.application.api.issue._

case class PullRequestDto(pullRequest: PullRequest, gitRepository: GitRepository, attachments: List[PullRequestAttachment], issue: Option[IssueJson])

class PullRequestDtoFactory @Inject() (
    gitRepositoryRepository: GitRepositoryRepository,
    pullRequestAttachmentRepository: PullRequestAttachmentRepository,
    issueRepository: IssueRepository,
    issueJsonFactory: IssueJsonFactory) {

  def create(pullRequest: PullRequest)
            (implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[PullRequestDto] = {
    // Each step starts only after the previous future completes, and a failed lookup fails the
    // whole result.
    for {
      gitRepository <- gitRepositoryRepository.repositoryOfId(pullRequest.projectId, pullRequest.repositoryId)
      attachments <- pullRequestAttachmentRepository.allAttachmentOfPullRequest(pullRequest.id)
      // A pull request without an issue id gives an already-completed None and makes no issue
      // queries.
      issue <- (pullRequest.issueId map { issueId =>
        for {
          issue <- issueRepository.issueOfId(issueId, ctx.licence.attribute)
          issue <- issueJsonFactory.create(issue)
        } yield Some(issue): Option[IssueJson]
      } getOrElse Future.successful(None))
    } yield {
      PullRequestDto(pullRequest, gitRepository, attachments, issue)
    }
  }

  def create(list: List[PullRequest])
            (implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[PullRequestDto]] = {
    // Results keep the input order, an empty list gives an empty list, and any failed item fails
    // the whole future.
    Future.sequence(list map { create(_) })
  }

}
