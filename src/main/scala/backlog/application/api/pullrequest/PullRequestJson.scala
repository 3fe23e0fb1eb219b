/*
 * Assembles the response view of pull requests by collecting each one's linked issue, attachments
 * and stars from repositories and factories. The single-item create chains these lookups in a
 * Future for-comprehension, and the list create runs it once per element. Implicit user, IO and
 * execution contexts pass through every call.
 */
package backlog
package application.api.pullrequest

import javax.inject.{Inject, Singleton}
import backlog.application.api.issue.{IssueJson, IssueJsonFactory}
import backlog.application.api.star.{StarJson, StarJsonFactory}
import backlog.domain.model.UserContext
import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.{PullRequest, PullRequestAttachment, PullRequestAttachmentRepository}
import backlog.domain.model.space.UserRepository
import backlog.domain.model.star.StarRepository
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class PullRequestJson(
  pullRequest: PullRequest,
  gitRepository: GitRepository,
  issue: Option[IssueJson],
  attachments: List[PullRequestAttachment],
  stars: List[StarJson]
)

@Singleton
class PullRequestJsonFactory @Inject() (issueJsonFactory: IssueJsonFactory,
                                        pullRequestAttachmentRepository: PullRequestAttachmentRepository,
                                        issueRepository: IssueRepository,
                                        starJsonFactory: StarJsonFactory,
                                        userRepository: UserRepository,
                                        starRepository: StarRepository) {

  def create(project: Project,
             gitRepository: GitRepository,
             pullRequest: PullRequest)
            (implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[PullRequestJson] = {
    for {
      // A missing issueId yields None with no lookup; otherwise the issue is fetched with the
      // context's licence attribute and turned into an IssueJson, and any failure fails the whole
      // result.
      issue <- pullRequest.issueId.map { id =>
        issueRepository.issueOfId(id)(ctx.licence.attribute).flatMap(issueJsonFactory.create(_)).map(Some(_))
      } getOrElse Future.successful(None)
      // These lookups run one after another, since each generator starts only after the previous
      // Future completes.
      attachments <- pullRequestAttachmentRepository.allAttachmentOfPullRequest(pullRequest.id)
      stars <- starRepository.allStarOfPullRequest(ctx.baseUrl, project, gitRepository, pullRequest).flatMap(starJsonFactory.create)
    } yield PullRequestJson(pullRequest, gitRepository, issue, attachments, stars)
  }

  def create(project: Project,
             gitRepository: GitRepository,
             list: List[PullRequest])
            (implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[PullRequestJson]] = {
    // Future.sequence keeps input order, fails if any element fails, and turns an empty list into
    // an empty result.
    Future.sequence(list.map(create(project, gitRepository, _)))
  }
}
