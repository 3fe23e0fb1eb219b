/*
 * Returns the pull requests linked to one issue as DTOs, but only after a project membership check
 * on the caller. The check resolves the project from an id or key, and that project's id scopes
 * the repository query. Query and DTO creation then run in sequence.
 */
package backlog.application.web.pullrequest

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.issue.IssueId
import backlog.domain.model.pullrequest.PullRequestRepository
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Future

@Singleton
class PullRequestApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    pullRequestRepository: PullRequestRepository,
    pullRequestDtoFactory: PullRequestDtoFactory
) {

  import contexts.appOperations

  def getPullRequestOfIssue(projectIdOrKey: String, issueId: IssueId)(
      implicit ctx: UserContext): Future[ProjectResource[List[PullRequestDto]]] = {
    // The callback runs with the project resolved from projectIdOrKey, and its result ends up in
    // the ProjectResource.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      // Declared inside the callback so the repository query below picks up a read-only IO context
      // implicitly.
      implicit val io = ioContextProvider.readOnly
      for {
        pullRequests <- pullRequestRepository.allPullRequestOfIssue(project.id, issueId)
        // Starts only after the query's Future succeeds.
        dto          <- pullRequestDtoFactory.create(pullRequests)
      } yield dto
    }
  }
}
