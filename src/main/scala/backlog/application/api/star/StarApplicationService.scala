/*
 * Records and lists stars, which one user awards to another user's issue, issue comment, wiki
 * page, pull request or pull request comment. Each add method checks that the caller may see the
 * target, then builds a Star through the matching domain factory, saves it, saves a StarNotify
 * built from the saved star, and turns that star into JSON. The award always goes to the creator
 * of the starred item, and a missing creator raises IllegalStateException. The read methods limit
 * results by user relationship, by wiki membership or by the caller's related projects, and they
 * use a read-only IO context.
 */
package backlog.application.api.star

import javax.inject.{ Inject, Singleton }

import backlog.application.{ GitRepositoryResource, ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.git.GitRepositoryRepository
import backlog.domain.model.issue.{ CommentId, CommentRepository }
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{ Role, UserId }
import backlog.domain.model.star.{ Star, StarNotify, StarNotifyRepository, StarRepository }
import backlog.domain.model.wiki.WikiId
import backlog.support.{ Contexts, FlagQuery, IOContextProvider, Pagination }

import scala.concurrent.Future

@Singleton
class StarApplicationService @Inject()(contexts: Contexts,
                                       ioContextProvider: IOContextProvider,
                                       userPrivilegeService: UserPrivilegeService,
                                       projectRepository: ProjectRepository,
                                       commentRepository: CommentRepository,
                                       gitRepositoryRepository: GitRepositoryRepository,
                                       pullRequestRepository: PullRequestRepository,
                                       pullRequestCommentRepository: PullRequestCommentRepository,
                                       starRepository: StarRepository,
                                       starNotifyRepository: StarNotifyRepository,
                                       starJsonFactory: StarJsonFactory) {
  import contexts.appOperations

  def addStarToIssue(issueIdOrKey: String, comment: Option[String])(
      implicit ctx: UserContext): Future[ProjectResource[StarJson]] =
    // Admins, developers, reporters and guest reporters may star an issue, and the check passes
    // the resolved project and issue to the block.
    userPrivilegeService.isMemberOfIssueIdOrKey(
      issueIdOrKey,
      Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue) =>
      implicit val io = ioContextProvider.get()
      // Evaluated before the for-comprehension starts, so an issue without a creator fails before
      // any project lookup or write.
      val awardId = issue.createdUserId.getOrElse(throw new IllegalStateException("issue.createdUserId is None"))
      for {
        // The project re-read here shadows the one from the privilege check, and only this re-read
        // copy reaches Star.addToIssue.
        project    <- projectRepository.projectOfId(ctx.space.id, issue.projectId)
        star       <- Future.successful(Star.addToIssue(ctx.baseUrl, issue, comment, project, awardId, ctx.user.id))
        star       <- starRepository.add(star)
        // Uses the star returned by add rather than the unsaved one, so the notification is
        // written only after the star itself is stored. The bound value is unused and is kept only
        // to run the write in sequence.
        notify     <- starNotifyRepository.add(StarNotify(star))
        starIssues <- starJsonFactory.create(star)
      } yield starIssues
    }

  def addStarToComment(commentId: CommentId, comment: Option[String])(
      implicit ctx: UserContext): Future[ProjectResource[StarJson]] = {
    implicit val io = ioContextProvider.get()
    // Loads the comment first because the privilege check needs its issueId; an unknown comment id
    // never reaches the check.
    commentRepository.commentOfId(commentId).flatMap { issueComment =>
      userPrivilegeService.isMemberOfIssueId(
        issueComment.issueId,
        Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue) =>
        for {
          project <- projectRepository.projectOfId(ctx.space.id, issue.projectId)
          // The creator lookup sits inside this step, so a comment without a creator throws within
          // the for-comprehension's flatMap, and Future turns that into a failed result instead of
          // throwing to the caller.
          star <- Future.successful {
            val awardId = issueComment.createdUserId.getOrElse(
              throw new IllegalStateException("issueComment.createdUserId is None"))
            Star.addToComment(ctx.baseUrl, issue, issueComment, comment, project, awardId, ctx.user.id)
          }
          star       <- starRepository.add(star)
          notify     <- starNotifyRepository.add(StarNotify(star))
          starIssues <- starJsonFactory.create(star)
        } yield starIssues
      }
    }
  }

  def addStarToWiki(wikiId: WikiId, comment: Option[String])(
      implicit ctx: UserContext): Future[ProjectResource[StarJson]] =
    // Uses the same four roles as issues. The creator lookup below runs before any project lookup,
    // as in addStarToIssue.
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) {
      (project, wiki) =>
        implicit val io = ioContextProvider.get()
        val awardId =
          wiki.createdUserId.getOrElse(throw new IllegalStateException("wiki.createdUserId is None"))
        for {
          project   <- projectRepository.projectOfId(ctx.space.id, wiki.projectId)
          star      <- Future.successful(Star.addToWiki(ctx.baseUrl, wiki, comment, project, awardId, ctx.user.id))
          star      <- starRepository.add(star)
          notify    <- starNotifyRepository.add(StarNotify(star))
          starWikis <- starJsonFactory.create(star)
        } yield starWikis
    }

  def addStarToPullRequest(pullRequestId: PullRequestId, comment: Option[String])(
      implicit ctx: UserContext): Future[GitRepositoryResource[StarJson]] = {
    // One writable IO context serves the pull request and repository reads and the later star and
    // notify writes.
    implicit val io = ioContextProvider.get()
    pullRequestRepository.pullRequestOfId(pullRequestId).flatMap { pullRequest =>
      gitRepositoryRepository.repositoryOfId(pullRequest.projectId, pullRequest.repositoryId).flatMap { repo =>
        // This check receives the project and repository ids as strings together with the pull
        // request number, and it receives no role list. Its project argument is used directly,
        // without re-reading the project as the issue and wiki methods do.
        userPrivilegeService.isMemberOfPullRequest(pullRequest.projectId.toString,
                                                   repo.id.toString,
                                                   pullRequest.number) { (project, _, _) =>
          for {
            // A missing pull request creator throws here, so the star and notification writes that
            // follow never run.
            star <- Future.successful {
              val awardId = pullRequest.createdUserId.getOrElse(
                throw new IllegalStateException("pullRequest.createdUserId is None"))
              Star.addToPullRequest(ctx.baseUrl, repo, pullRequest, comment, project, awardId, ctx.user.id)
            }
            star     <- starRepository.add(star)
            notify   <- starNotifyRepository.add(StarNotify(star))
            starPull <- starJsonFactory.create(star)
          } yield starPull
        }
      }
    }
  }

  def addStarToPullRequestComment(
      pullRequestCommentId: PullRequestCommentId,
      comment: Option[String])(implicit ctx: UserContext): Future[GitRepositoryResource[StarJson]] = {
    implicit val io = ioContextProvider.get()
    // Resolves the chain comment, then pull request, then repository, because each lookup needs
    // ids from the previous one. A failure at any step ends the chain before the privilege check.
    pullRequestCommentRepository.commentOfId(pullRequestCommentId).flatMap { pullRequestComment =>
      pullRequestRepository.pullRequestOfId(pullRequestComment.pullRequestId).flatMap { pullRequest =>
        gitRepositoryRepository.repositoryOfId(pullRequest.projectId, pullRequest.repositoryId).flatMap { repo =>
          userPrivilegeService.isMemberOfPullRequest(pullRequest.projectId.toString,
                                                     repo.id.toString,
                                                     pullRequest.number) { (project, _, _) =>
            for {
              star <- Future.successful {
                val awardId = pullRequestComment.createdUserId.getOrElse(
                  throw new IllegalStateException("pullRequestComment.createdUserId is None"))
                Star.addToPullRequestComment(ctx.baseUrl,
                                             repo,
                                             pullRequest,
                                             pullRequestComment,
                                             comment,
                                             project,
                                             awardId,
                                             ctx.user.id)
              }
              star    <- starRepository.add(star)
              notify  <- starNotifyRepository.add(StarNotify(star))
              starPRC <- starJsonFactory.create(star)
            } yield starPRC
          }
        }
      }
    }
  }

  // Only stars within projects shared by the current user and the given user are returned
  def allStarsOfUser(userId: UserId, pagination: Pagination)(implicit ctx: UserContext): Future[List[StarJson]] = {
    // Only a user related to the caller may be queried; the block runs only when that check allows
    // it.
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly()
      for {
        // FlagQuery.Both is passed for both users so that the two project lists are built the same
        // way.
        myProjectIds <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both).map(_.map(_.id))
        targetProjectIds <- projectRepository
          .allRelatedProjects(userId, FlagQuery.Both)
          .map(_.map(_.id))
        // Only projects that both users belong to count. For example, caller projects {1,2,3} and
        // target projects {2,3,4} give {2,3}, so stars in project 4 stay hidden. An empty
        // intersection is still passed on to the repository.
        stars <- starRepository.allStarsOfAward(myProjectIds.intersect(targetProjectIds), userId, pagination)
        list  <- starJsonFactory.create(stars)
      } yield list
    }
  }

  /**
   * Counts stars awarded to userId in the query's since and until range. Unlike allStarsOfUser, it
   * applies no project intersection here.
   */
  def countStarsOfUser(userId: UserId, query: CountStarQuery)(implicit ctx: UserContext): Future[Int] =
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly()
      starRepository.countByAwardId(userId, query.since, query.until)
    }

  def allStarOfWiki(wikiId: WikiId)(implicit ctx: UserContext): Future[ProjectResource[List[StarJson]]] =
    // Calls the wiki check without a role list; the project it provides is ignored and only the
    // wiki is used for the lookup.
    userPrivilegeService.isMemberOfWiki(wikiId) { (_, wiki) =>
      implicit val io = ioContextProvider.readOnly()
      starRepository.allStarOfWiki(ctx.baseUrl, wiki).flatMap { list =>
        starJsonFactory.create(list)
      }
    }

  /**
   * Runs no privilege check. Visibility comes only from limiting the stars to the caller's related
   * projects.
   */
  def allStarOfUrls(urls: List[String])(implicit ctx: UserContext): Future[List[StarJson]] = {
    implicit val io = ioContextProvider.readOnly()
    for {
      projects <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both)
      // Each url is matched only against stars in the caller's projects, so urls outside those
      // projects yield nothing rather than an error.
      stars    <- starRepository.allStarOfUrls(urls, projects.map(_.id))
      list     <- starJsonFactory.create(stars)
    } yield list

  }

}
