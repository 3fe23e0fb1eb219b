/*
 * Application-layer entry points for a repository's pull requests and their attachments, each
 * returning a Future wrapped in GitRepositoryResource. Every method first hands the project and
 * repository identifiers to UserPrivilegeService, and runs its body only inside the callback that
 * receives the resolved project and repository (plus the pull request itself for number-based
 * calls). Reads build an io context from ioContextProvider.readOnly, while writes run inside
 * futureLocalTx. Pull request results are turned into PullRequestJson by PullRequestJsonFactory;
 * attachment data comes straight from the attachment repositories.
 */
package backlog.application.api.pullrequest

import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.{GitRepositoryResource, UserPrivilegeService}
import backlog.domain.model.UserContext
import backlog.domain.model.pullrequest._
import backlog.support.{Contexts, IOContextProvider}

import scala.concurrent.Future

/**
 * Each collaborator is injected once and shared by every call; the class keeps no mutable state,
 * so requests differ only by their arguments and the implicit UserContext.
 */
@Singleton
class PullRequestApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    pullRequestService: PullRequestService,
    pullRequestRepository: PullRequestRepository,
    pullRequestAttachmentRepository: PullRequestAttachmentRepository,
    pullRequestAttachmentFileRepository: PullRequestAttachmentFileRepository,
    pullRequestJsonFactory: PullRequestJsonFactory
) {

  import contexts.appOperations

  def pullRequestOfNumber(projectIdOrKey: String, repoIdOrName: String, number: Int)(
      implicit ctx: UserContext): Future[GitRepositoryResource[PullRequestJson]] = {
    // The callback receives the project and repository that the privilege service resolved from
    // the identifiers, so the lookup below uses repository.id and never the raw repoIdOrName
    // string.
    userPrivilegeService.isMemberOfGitRepository(projectIdOrKey, repoIdOrName) { (project, repository) =>
      // Declared implicit so that both the repository lookup and the JSON factory's create pick up
      // the same read-only context.
      implicit val io = ioContextProvider.readOnly
      pullRequestRepository.pullRequestOfNumber(repository.id, number) flatMap { pullRequest =>
        pullRequestJsonFactory.create(project, repository, pullRequest)
      }
    }
  }

  /**
   * Fetches a filtered page of pull requests and converts the whole list in one create call,
   * rather than converting them one at a time.
   */
  def allPullRequestsOfQuery(projectIdOrKey: String, repoIdOrName: String, query: PullRequestQuery)(
      implicit ctx: UserContext): Future[GitRepositoryResource[List[PullRequestJson]]] = {
    userPrivilegeService.isMemberOfGitRepository(projectIdOrKey, repoIdOrName) { (project, repository) =>
      implicit val io = ioContextProvider.readOnly
      pullRequestRepository.allPullRequestOfQuery(repository.id,
                                                  query.statusId,
                                                  query.assigneeId,
                                                  query.issueId,
                                                  query.createdUserId,
                                                  query.offset,
                                                  query.count) flatMap { pullRequests =>
        pullRequestJsonFactory.create(project, repository, pullRequests)
      }
    }
  }

  /**
   * Takes the same filters as allPullRequestsOfQuery and passes every query field, offset and
   * count included, to the count query, so a count and a listing built from one PullRequestQuery
   * stay aligned.
   */
  def countPullRequestsOfQuery(projectIdOrKey: String, repoIdOrName: String, query: PullRequestQuery)(
      implicit ctx: UserContext): Future[GitRepositoryResource[Int]] = {
    userPrivilegeService.isMemberOfGitRepository(projectIdOrKey, repoIdOrName) { (project, repository) =>
      implicit val io = ioContextProvider.readOnly
      pullRequestRepository.countPullRequestOfQuery(repository.id,
                                                    query.statusId,
                                                    query.assigneeId,
                                                    query.issueId,
                                                    query.createdUserId,
                                                    query.offset,
                                                    query.count)
    }
  }

  def addPullRequest(projectIdOrKey: String, repoIdOrName: String, command: AddPullRequestCommand)(
      implicit ctx: UserContext): Future[GitRepositoryResource[PullRequestJson]] = {
    userPrivilegeService.isMemberOfGitRepository(projectIdOrKey, repoIdOrName) { (project, repository) =>
      // The io context from futureLocalTx is in scope for both the insert and the JSON build, so
      // the new pull request is read back through the same context that created it.
      ioContextProvider.futureLocalTx { implicit io =>
        pullRequestService.addPullRequest(project, repository, command) flatMap { pullRequest =>
          pullRequestJsonFactory.create(project, repository, pullRequest)
        }
      }
    }
  }

  def updatePullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int, command: UpdatePullRequestCommand)(
      implicit ctx: UserContext): Future[GitRepositoryResource[PullRequestJson]] = {
    // Uses isMemberOfPullRequest, which also hands over the stored pull request for this number;
    // it is passed on as oldPullRequest for the service to apply the command against.
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) {
      (project, repository, oldPullRequest) =>
        ioContextProvider.futureLocalTx { implicit io =>
          pullRequestService.updatePullRequest(project, repository, oldPullRequest, command) flatMap { pullRequest =>
            pullRequestJsonFactory.create(project, repository, pullRequest)
          }
        }
    }
  }

  def attachmentOfId(
      projectIdOrKey: String,
      repoIdOrName: String,
      number: Int,
      attachmentId: PullRequestAttachmentId)(implicit ctx: UserContext): Future[GitRepositoryResource[PullRequestAttachment]] = {
    // The attachment is looked up by the pull request's internal id, not by its number, so an
    // attachmentId is only matched within the pull request resolved here.
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      implicit val io = ioContextProvider.readOnly
      pullRequestAttachmentRepository.attachmentOfId(pullRequest.id, attachmentId)
    }
  }

  def allAttachmentOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int)(
      implicit ctx: UserContext): Future[GitRepositoryResource[List[PullRequestAttachment]]] = {
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      implicit val io = ioContextProvider.readOnly
      pullRequestAttachmentRepository.allAttachmentOfPullRequest(pullRequest.id)
    }
  }

  def downloadAttachment(
      projectIdOrKey: String,
      repoIdOrName: String,
      number: Int,
      attachmentId: PullRequestAttachmentId)(
      implicit ctx: UserContext): Future[GitRepositoryResource[(PullRequestAttachment, InputStream)]] = {
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      implicit val io = ioContextProvider.readOnly
      // The file is opened only after the attachment record is found, and the record's metadata is
      // returned together with the stream.
      pullRequestAttachmentRepository.attachmentOfId(pullRequest.id, attachmentId) flatMap { attachment =>
        // The file store is addressed by space, project and repository ids; the space id comes
        // from the calling UserContext rather than from the resolved project.
        pullRequestAttachmentFileRepository.getInputStream(attachment,
                                                           ctx.space.id,
                                                           project.id,
                                                           repository.id) map { inputStream =>
          (attachment, inputStream)
        }
      }
    }
  }

  def deleteAttachmentOfId(
      projectIdOrKey: String,
      repoIdOrName: String,
      number: Int,
      attachmentId: PullRequestAttachmentId)(implicit ctx: UserContext): Future[GitRepositoryResource[Unit]] = {
    userPrivilegeService.isMemberOfPullRequest(projectIdOrKey, repoIdOrName, number) { (project, repository, pullRequest) =>
      // Deletion runs inside futureLocalTx, unlike the read-only attachment methods above, and
      // leaves the removal steps to PullRequestService.
      ioContextProvider.futureLocalTx { implicit io =>
        pullRequestService.deleteAttachmentOfId(project, repository, pullRequest, attachmentId)
      }
    }
  }

}
