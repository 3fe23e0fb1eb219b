/*
 * Builds response views for pull request comments by loading each comment's stars and notified
 * users from repositories. The single-comment create looks up stars and converts them with the
 * star factory, then loads notified users, under the caller's implicit user, IO and execution
 * contexts. The list overload runs that path once per comment.
 */
package backlog.application.api.pullrequest

import javax.inject.Inject
import javax.inject.Singleton
import backlog.application.api.star.StarJsonFactory
import backlog.domain.model.UserContext
import backlog.domain.model.git.GitRepository
import backlog.domain.model.notification.NotifiedUserRepository
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequest
import backlog.domain.model.pullrequest.PullRequestComment
import backlog.domain.model.space.UserRepository
import backlog.domain.model.star.StarRepository
import backlog.support.IOContext

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

@Singleton
class PullRequestCommentJsonFactory @Inject()(
    starJsonFactory: StarJsonFactory,
    userRepository: UserRepository,
    starRepository: StarRepository,
    notifiedUserRepository: NotifiedUserRepository
) {

  def create(
      project: Project,
      gitRepository: GitRepository,
      pullRequest: PullRequest,
      comment: PullRequestComment
  )(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[PullRequestCommentJson] = {
    // These steps run in sequence: the notified-user lookup starts only after the stars are
    // converted, and a failure in either step fails the returned future.
    for {
      stars <- starRepository
        .allStarOfPullRequestComment(ctx.baseUrl, project, gitRepository, pullRequest, comment)
        .flatMap { stars =>
          starJsonFactory.create(stars)
        }
      notifications <- notifiedUserRepository.allNotifiedUserOfPullRequestComment(comment, project.id)
    } yield PullRequestCommentJson(comment, stars, notifications)
  }

  def create(
      project: Project,
      gitRepository: GitRepository,
      pullRequest: PullRequest,
      list: List[PullRequestComment]
  )(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext
  ): Future[List[PullRequestCommentJson]] = {
    // Each comment's future runs independently, results keep input order, an empty list gives an
    // empty result, and any one failure fails the whole list.
    Future.sequence(
      list.map { comment =>
        create(project, gitRepository, pullRequest, comment)
      }
    )
  }

}
