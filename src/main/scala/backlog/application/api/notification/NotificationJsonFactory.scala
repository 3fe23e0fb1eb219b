/*
 * Builds NotificationJson values by resolving the ids a notification carries through repositories
 * and converting the results with the issue, comment and pull request JSON factories. One
 * notification is assembled by a single sequential chain of futures. The comment lookup needs the
 * converted issue, and the pull request comment lookup needs the converted pull request. A list is
 * converted by starting each single build and gathering the results in input order.
 */
package backlog.application.api.notification

import backlog.application.api.issue.{ CommentJson, CommentJsonFactory, IssueJson, IssueJsonFactory }
import backlog.application.api.pullrequest.{
  PullRequestCommentJson,
  PullRequestCommentJsonFactory,
  PullRequestJson,
  PullRequestJsonFactory
}
import backlog.domain.model.UserContext
import backlog.domain.model.activity.ProjectActivityRepository
import backlog.domain.model.git.GitRepositoryRepository
import backlog.domain.model.issue.{ CommentId, CommentRepository, IssueRepository }
import backlog.domain.model.notification.Notification
import backlog.domain.model.project.{ Project, ProjectRepository }
import backlog.domain.model.pullrequest.{
  PullRequestCommentId,
  PullRequestCommentRepository,
  PullRequestId,
  PullRequestRepository
}
import backlog.domain.model.space.UserRepository
import backlog.support.IOContext
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class NotificationJsonFactory @Inject()(
    issueJsonFactory: IssueJsonFactory,
    commentJsonFactory: CommentJsonFactory,
    pullRequestJsonFactory: PullRequestJsonFactory,
    pullRequestCommentJsonFactory: PullRequestCommentJsonFactory,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository,
    commentRepository: CommentRepository,
    gitRepositoryRepository: GitRepositoryRepository,
    pullRequestRepository: PullRequestRepository,
    pullRequestCommentRepository: PullRequestCommentRepository,
    userRepository: UserRepository,
    projectActivityRepository: ProjectActivityRepository
) {

  /**
   * Any failed step fails the returned future, except that a NoSuchElementException while
   * resolving a comment or pull request comment becomes None.
   */
  def create(
      notification: Notification
  )(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[NotificationJson] = {
    for {
      projectActivity <- projectActivityRepository.activityOfId(notification.projectActivityId)
      // Wrapped in Some, so project is always defined once this step succeeds, and the isDefined
      // checks on it in the resolvers below always pass.
      project         <- projectRepository.projectOfId(ctx.space.id, notification.projectId).map(Some(_))
      // An absent issue id skips the lookup with an already completed None; otherwise the issue is
      // fetched under the licence attribute and converted to IssueJson.
      issue <- notification.issueId.map { id =>
                issueRepository
                  .issueOfId(id, ctx.licence.attribute)
                  .flatMap(issueJsonFactory.create)
                  .map(Some(_))
              } getOrElse Future.successful(None)
      // Runs after the issue step because the comment factory needs the issue held in IssueJson;
      // with no issue id the comment is always None.
      comment         <- resolveComment(project, issue, notification.commentId)
      pullRequest     <- resolvePullRequest(project, notification.pullRequestId)
      // Reads the git repository and pull request from the converted pull request, so a
      // notification without a pull request id gets no pull request comment.
      pullRequestComm <- resolvePullRequestComment(project, pullRequest, notification.pullRequestCommentId)
      sender          <- userRepository.optUserOfId(notification.sender)
    } yield {
      NotificationJson(notification, projectActivity, project, issue, comment, pullRequest, pullRequestComm, sender)
    }
  }

  private def resolveComment(project: Option[Project], issue: Option[IssueJson], commentId: Option[CommentId])(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext
  ): Future[Option[CommentJson]] = {
    // Example: commentId Some but issueId None gives issue None, so this branch is skipped and
    // None is returned without any lookup.
    if (project.isDefined && issue.isDefined && commentId.isDefined) {
      commentRepository
        .commentOfId(commentId.get)
        .flatMap { comment =>
          commentJsonFactory.create(project.get, issue.get.issue, comment)
        }
        .map(Some(_))
        .recover {
          // Only a missing comment is tolerated; any other exception from the lookup or the
          // factory still fails the future.
          case _: NoSuchElementException =>
            None
        }
    } else {
      Future.successful(None)
    }
  }

  private def resolvePullRequest(project: Option[Project], pullRequestId: Option[PullRequestId])(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext
  ): Future[Option[PullRequestJson]] = {
    if (project.isDefined && pullRequestId.isDefined) {
      for {
        // There is no recover here, so a pull request that cannot be found fails the whole
        // notification build.
        pullRequest <- pullRequestRepository.pullRequestOfId(pullRequestId.get)
        // The repository is looked up with the project id stored on the pull request, not the
        // notification's project id.
        repository  <- gitRepositoryRepository.repositoryOfId(pullRequest.projectId, pullRequest.repositoryId)
        result      <- pullRequestJsonFactory.create(project.get, repository, pullRequest)
      } yield Some(result)
    } else {
      Future.successful(None)
    }
  }

  private def resolvePullRequestComment(
      project: Option[Project],
      pullRequest: Option[PullRequestJson],
      commentId: Option[PullRequestCommentId]
  )(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext
  ): Future[Option[PullRequestCommentJson]] = {
    if (project.isDefined && pullRequest.isDefined && commentId.isDefined) {
      (for {
        comment <- pullRequestCommentRepository.commentOfId(commentId.get)
        prCom <- pullRequestCommentJsonFactory.create(project.get,
                                                      pullRequest.get.gitRepository,
                                                      pullRequest.get.pullRequest,
                                                      comment)
      } yield Some(prCom)).recover {
        // The recover wraps both the lookup and the factory call, so a NoSuchElementException from
        // either yields None.
        case _: NoSuchElementException => None
      }
    } else {
      Future.successful(None)
    }
  }

  def create(
      list: List[Notification]
  )(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[NotificationJson]] =
    // All single builds start at once; the result keeps input order, fails when any build fails,
    // and is an empty list for an empty input.
    Future.sequence {
      list.map { n =>
        create(n)
      }
    }

}
