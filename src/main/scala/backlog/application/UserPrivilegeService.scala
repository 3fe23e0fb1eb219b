/*
 * Guards application operations behind access checks and runs the given operation only once a
 * check passes; otherwise it returns a failed Future. Checks look at an internal API key, the
 * caller's space role, whether a project leader is allowed, or a relation between the caller and a
 * target user. Project-scoped checks load the resource (issue, comment, wiki, repository, pull
 * request, watch) and resolve its project. They then funnel into the private project membership
 * check, which wraps the operation's result with its project in a ProjectResource.
 */
package backlog.application

import javax.inject.{Inject, Singleton}

import backlog.domain.model._
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.git.{GitRepository, GitRepositoryRepository}
import backlog.domain.model.issue._
import backlog.domain.model.project.{Project, ProjectId, ProjectRepository, ProjectUserRepository}
import backlog.domain.model.pullrequest.{PullRequest, PullRequestId, PullRequestRepository}
import backlog.domain.model.space.{Role, UserId, UserRepository}
import backlog.domain.model.watch.{UserWatch, UserWatchRepository, WatchId}
import backlog.domain.model.wiki.{Wiki, WikiId, WikiRepository}
import backlog.support.Contexts
import backlog.support.IOContext
import backlog.support.IOContextProvider
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

/**
 * Every repository lookup here runs in the read-only IO context from ioContextProvider, and the
 * async steps run on contexts.appOperations.
 */
@Singleton
class UserPrivilegeService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  configuration: BacklogConfiguration,
  projectMemberRepository: ProjectUserRepository,
  projectRepository: ProjectRepository,
  issueRepository: IssueRepository,
  commentRepository: CommentRepository,
  wikiRepository: WikiRepository,
  gitRepositoryRepository: GitRepositoryRepository,
  pullRequestRepository: PullRequestRepository,
  userRepository: UserRepository,
  userWatchRepository: UserWatchRepository
) extends LazyLogging {

  import contexts.appOperations

  /**
   * The operation is by-name, so it is never started when the supplied key differs from the
   * configured internal API key.
   */
  def internalAPI[A](internalAPIKey: String)(execution: => Future[A]): Future[A] = {
    if (internalAPIKey != configuration.internalAPIKey) {
      Future.failed(UnauthorizedOperationException(""))
    } else {
      execution
    }
  }

  /**
   * Passes when the caller's role is in roles, or when projectLeader is true and the caller has a
   * project leader role. For example, roles = Seq(Role.Admin), a Developer caller and
   * projectLeader = true passes only if ctx.hasProjectLeaderRole holds.
   */
  def hasRole[A](roles: Seq[Role] = Role.all, projectLeader: Boolean = false)(execution: => Future[A])(
    implicit ctx: UserContext
  ): Future[A] = {
    if (!roles.contains(ctx.user.role) && (!projectLeader || !ctx.hasProjectLeaderRole)) {
      Future.failed(UnauthorizedOperationException(""))
    } else {
      execution
    }
  }

  /**
   * Acting on oneself, being Admin or holding a project leader role skips the shared-project rule.
   * Every other caller must share a project with the target user.
   */
  def isRelatedUser[A](userId: UserId)(execution: => Future[A])(implicit ctx: UserContext): Future[A] = {
    implicit val io = ioContextProvider.readOnly()
    val user        = ctx.user
    if (user.id != userId && user.role != Role.Admin && !ctx.hasProjectLeaderRole) {
      // A false result from the shared-project lookup fails without running the operation.
      projectMemberRepository.isMemberOfSameProject(userId, user.id).flatMap {
        case false =>
          Future.failed(UnauthorizedOperationException(""))
        case true =>
          execution
      }
    } else {
      // ユーザの存在と同一スペースであることの確認のみ
      userRepository.optUserOfId(userId).flatMap {
        // An unknown user and a user from another space both fail the same way, so the two cases
        // cannot be told apart.
        case None                                              => Future.failed(UnauthorizedOperationException(""))
        case Some(targetUser) if (ctx.space.id != targetUser.spaceId) => Future.failed(UnauthorizedOperationException(""))
        case Some(_)                                           => execution
      }
    }
  }

  /**
   * The project is resolved within the caller's space only, then checked with the same rules as
   * isMemberOfProjectId.
   */
  def isMemberOfProjectIdOrKey[A](projectIdOrKey: String,
                                  roles: Seq[Role] = Role.all,
                                  projectLeader: Boolean = false,
                                  // true の場合、プロジェクトメンバーでなくても Admin ならアクセスを許可する
                                  notMemberAdmin: Boolean = false)(execution: Project => Future[A])(
    implicit ctx: UserContext
  ): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    projectRepository.projectOfIdOrKey(ctx.space.id, projectIdOrKey).flatMap { project =>
      isMemberOfProject(project, roles, projectLeader, notMemberAdmin)(execution)
    }
  }

  def isMemberOfProjectId[A](projectId: ProjectId,
                             roles: Seq[Role] = Role.all,
                             projectLeader: Boolean = false,
                             notMemberAdmin: Boolean = false)(execution: Project => Future[A])(
    implicit ctx: UserContext
  ): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    projectRepository.projectOfId(ctx.space.id, projectId).flatMap { project =>
      isMemberOfProject(project, roles, projectLeader, notMemberAdmin)(execution)
    }
  }

  /**
   * Membership is checked first, then role. For example, an Admin caller who is not a member
   * passes the first check only with notMemberAdmin = true. A Guest member passes the second only
   * when Guest is in roles, or when projectLeader is true and the caller leads this project.
   */
  private[this] def isMemberOfProject[A](project: Project,
                                         roles: Seq[Role],
                                         projectLeader: Boolean,
                                         notMemberAdmin: Boolean)(execution: Project => Future[A])(
    implicit ctx: UserContext,
    io: IOContext
  ): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      // Both lookups finish before any decision is made, so the leader lookup runs even when the
      // caller is not a member.
      isMember <- projectMemberRepository.isMemberOfProject(project.id, ctx.user.id)
      isProjectLeader <- projectMemberRepository.isProjectLeader(project.id, ctx.user)
      result <- {
        if (!isMember && !(notMemberAdmin && ctx.user.role == Role.Admin)) {
          logger.warn(
            s"権限のないユーザーがプロジェクトにアクセスしようとしました。 (user.name:${ctx.user.name}, project.id:${project.id})"
          )
          // A non-member fails with NoSuchElementException, while a member without a matching role
          // fails with UnauthorizedOperationException, so the two failures have different types.
          Future.failed(new NoSuchElementException(""))
        } else if (!roles.contains(ctx.user.role) && (!projectLeader || !isProjectLeader)) {
          logger.warn(
            s"権限のないユーザーがプロジェクトにアクセスしようとしました。 (user.name:${ctx.user.name}, project.id:${project.id})"
          )
          Future.failed(new UnauthorizedOperationException(""))
        } else {
          // The project is paired with the operation's result so callers get both.
          execution(project).map(ProjectResource(project, _))
        }
      }
    } yield {
      result
    }
  }

  /**
   * The issue lookup is limited to the caller's space and is given the licence attribute. Access
   * is then decided by the issue's project.
   */
  def isMemberOfIssueIdOrKey[A](issueIdOrKey: String, roles: Seq[Role] = Role.all, projectLeader: Boolean = false)(
    execution: (Project, Issue) => Future[A]
  )(implicit ctx: UserContext): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    issueRepository.issueOfIdOrKey(ctx.space.id, issueIdOrKey, ctx.licence.attribute).flatMap { issue =>
      isMemberOfIssue(issue, roles, projectLeader)(execution)(ctx, io)
    }
  }

  def isMemberOfIssueId[A](issueId: IssueId, roles: Seq[Role] = Role.all, projectLeader: Boolean = false)(
    execution: (Project, Issue) => Future[A]
  )(implicit ctx: UserContext): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    issueRepository.issueOfId(issueId, ctx.licence.attribute).flatMap { issue =>
      isMemberOfIssue(issue, roles, projectLeader)(execution)(ctx, io)
    }
  }

  private[this] def isMemberOfIssue[A](issue: Issue, roles: Seq[Role], projectLeader: Boolean)(
    execution: (Project, Issue) => Future[A]
  )(implicit ctx: UserContext, io: IOContext): Future[ProjectResource[A]] =
    // The issue is bound into the operation, so the project check only supplies the Project.
    isMemberOfProjectId(issue.projectId, roles, projectLeader)(execution(_, issue))

  /**
   * The comment leads to its issue, and the issue leads to its project. The comment is bound into
   * the operation before the issue-level check runs.
   */
  def isMemberOfComment[A](commentId: CommentId, roles: Seq[Role] = Role.all, projectLeader: Boolean = false)(
    execution: (Project, Issue, Comment) => Future[A]
  )(implicit ctx: UserContext): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      comment <- commentRepository.commentOfId(commentId)
      issue   <- issueRepository.issueOfId(comment.issueId, ctx.licence.attribute)
      result  <- isMemberOfIssueId(issue.id, roles, projectLeader)(execution(_, _, comment))
    } yield {
      result
    }
  }

  /**
   * The wiki is loaded within the caller's space, and its projectId decides membership.
   */
  def isMemberOfWiki[A](wikiId: WikiId, roles: Seq[Role] = Role.all, projectLeader: Boolean = false)(
    execution: (Project, Wiki) => Future[A]
  )(implicit ctx: UserContext): Future[ProjectResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      wiki   <- wikiRepository.wikiOfSpaceIdAndId(ctx.space.id, wikiId)
      result <- isMemberOfProjectId(wiki.projectId, roles, projectLeader)(execution(_, wiki))
    } yield {
      result
    }
  }

  /**
   * Repository access always needs the Admin or Developer role. Callers cannot widen this, and a
   * project leader with another role is refused.
   */
  def isMemberOfGitRepository[A](projectIdOrKey: String, repoIdOrName: String)(
    execution: (Project, GitRepository) => Future[A]
  )(implicit ctx: UserContext): Future[GitRepositoryResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      project <- projectRepository.projectOfIdOrKey(ctx.space.id, projectIdOrKey)
      repo    <- gitRepositoryRepository.repositoryOfIdOrName(project.id, repoIdOrName)
      result <- isMemberOfProjectId(project.id, Seq(Role.Admin, Role.Developer)) { _ =>
        execution(project, repo)
      }
    } yield {
      // The ProjectResource from the membership check is unwrapped, and its data is rewrapped with
      // the repository.
      GitRepositoryResource(project, repo, result.data)
    }
  }

  def isMemberOfPullRequest[A](projectIdOrKey: String, repoIdOrName: String, number: Int)(
    execution: (Project, GitRepository, PullRequest) => Future[A]
  )(implicit ctx: UserContext): Future[GitRepositoryResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    // The pull request is loaded by number only after repository access has passed, so an
    // unauthorized caller never triggers that lookup.
    isMemberOfGitRepository(projectIdOrKey, repoIdOrName) {
      case (project, repo) =>
        for {
          pullRequest <- pullRequestRepository.pullRequestOfNumber(repo.id, number);
          result      <- execution(project, repo, pullRequest)
        } yield {
          result
        }
    }
  }

  def isMemberOfPullRequest[A](
    pullRequestId: PullRequestId
  )(execution: (Project, GitRepository, PullRequest) => Future[A])(implicit ctx: UserContext): Future[GitRepositoryResource[A]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      pullRequest <- pullRequestRepository.pullRequestOfId(pullRequestId)
      // Access is decided by the pull request's own project and repository ids, given as strings
      // to the id-or-name lookups. The Admin/Developer rule applies here too.
      result <- isMemberOfGitRepository(pullRequest.projectId.toString, pullRequest.repositoryId.toString) {
        case (project, repo) =>
          execution(project, repo, pullRequest)
      }
    } yield {
      result
    }
  }

  /**
   * The owner of the watch runs the operation with no further checks. Anyone else must pass the
   * project check on the watch's project, where project leaders and non-member Admins are also
   * allowed.
   */
  def isUserOfWatch[A](watchId: WatchId, roles: Seq[Role] = Role.all)(execution: (UserWatch) => Future[A])(
    implicit ctx: UserContext
  ): Future[A] = {
    implicit val io = ioContextProvider.readOnly()
    userWatchRepository.userWatchOfId(watchId).flatMap { userWatch =>
      if (ctx.user.id != userWatch.userId) {
        isMemberOfProjectId(userWatch.projectId, roles, projectLeader = true, notMemberAdmin = true)(
          _ => execution(userWatch)
        ).map(x => x.data)
      } else {
        execution(userWatch)
      }
    }
  }

}
