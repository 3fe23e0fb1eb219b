/*
 * Serves pull request comments to callers: listing one page, counting, adding and editing. Each
 * method first resolves the project key or id, the repository id or name and the pull request
 * number through userPrivilegeService.isMemberOfPullRequest, and does its work only inside that
 * callback, which receives the resolved project, repository and pull request. Judging by the
 * return types, the callback's Future result comes back wrapped in a GitRepositoryResource. Reads
 * run on a read-only IO context and adding runs in futureLocalTx. Comments become JSON through
 * commentJsonFactory, using the appOperations context imported from contexts.
 */
package backlog.application.api.pullrequest

import javax.inject.Inject
import javax.inject.Singleton
import scala.concurrent.Future
import backlog.application.GitRepositoryResource
import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.pullrequest.PullRequestCommentId
import backlog.domain.model.pullrequest.PullRequestCommentRepository
import backlog.domain.model.pullrequest.PullRequestCommentService
import backlog.support.Contexts
import backlog.support.IOContextProvider
import backlog.support.Pagination

@Singleton
class PullRequestCommentApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  pullRequestCommentService: PullRequestCommentService,
  pullRequestCommentRepository: PullRequestCommentRepository,
  commentJsonFactory: PullRequestCommentJsonFactory
) {
  import contexts.appOperations

  /**
   * Fetches the comments by the resolved pull request's id, limited by pagination, then hands the
   * whole list to the factory in one call.
   */
  def allCommentsOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int, pagination: Pagination)(
    implicit ctx: UserContext
  ): Future[GitRepositoryResource[List[PullRequestCommentJson]]] = {
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      // The IO context is a plain value, so it and ctx and appOperations are passed explicitly
      // rather than found implicitly.
      val io = ioContextProvider.readOnly
      pullRequestCommentRepository
        .allCommentsOfPullRequest(pullRequest.id, pagination)(io)
        .flatMap(comments => commentJsonFactory.create(project, repository, pullRequest, comments)(ctx, io, appOperations))
    }
  }

  def countAllCommentsOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int)(
    implicit ctx: UserContext
  ): Future[GitRepositoryResource[Int]] = {
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (_, _, pullRequest) =>
      val io = ioContextProvider.readOnly
      pullRequestCommentRepository.countAllCommentsOfPullRequest(pullRequest.id)(io)
    }
  }

  def addPullRequestComment(projectIdOrKey: String, repoIdOrName: String, number: Int, command: AddPullRequestCommentCommand)(
    implicit ctx: UserContext
  ): Future[GitRepositoryResource[PullRequestCommentJson]] =
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      // The new comment and its JSON share the transaction's implicit io, so the factory builds
      // the JSON from inside that same transaction.
      ioContextProvider.futureLocalTx { implicit io =>
        pullRequestCommentService
          .addPullRequestComment(
            project,
            repository,
            pullRequest,
            command.content,
            command.notifiedUserId,
            command.attachmentId
          )
          .flatMap(comment => commentJsonFactory.create(project, repository, pullRequest, comment))
      }
    }

  def updatePullRequestComment(projectIdOrKey: String, repoIdOrName: String, number: Int, commentId: PullRequestCommentId, command: UpdatePullRequestCommentCommand)(
    implicit ctx: UserContext
  ): Future[GitRepositoryResource[PullRequestCommentJson]] =
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      // Uses get rather than readOnly because this path writes through update.
      val io = ioContextProvider.get
      for {
        comment <- pullRequestCommentRepository.commentOfId(pullRequest.id, commentId)(io)
        // The update is stored only when comment.canUpdate accepts the current user's id, with
        // that user recorded as updater; otherwise the Future fails with
        // UnauthorizedOperationException and no JSON is built.
        updated <- if (comment.canUpdate(ctx.user.id)) pullRequestCommentRepository.update(comment.update(content = command.content, updatedUserId = ctx.user.id))(io)
                  else Future.failed(new UnauthorizedOperationException(""))
        // The JSON comes from the value update returned, not from the locally modified copy.
        json    <- commentJsonFactory.create(project, repository, pullRequest, updated)(ctx, io, appOperations)
      } yield json
    }
}
