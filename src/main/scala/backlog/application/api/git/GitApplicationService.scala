/*
 * Serves read-only lookups of a project's Git repositories as JSON. Each method hands its work to
 * UserPrivilegeService as a callback that receives the resolved project, and for one repository
 * also the repository. Inside that callback it opens a read-only IO context and builds
 * GitRepositoryJson through the factory. The privilege service supplies the ProjectResource or
 * GitRepositoryResource wrapper around the resulting Future.
 */
package backlog.application.api.git

import javax.inject.{Inject, Singleton}

import backlog.application.{GitRepositoryResource, ProjectResource, UserPrivilegeService}
import backlog.domain.model.UserContext
import backlog.domain.model.git.GitRepositoryRepository
import backlog.domain.model.space.Role
import backlog.support.{Contexts, IOContextProvider}

import scala.concurrent.Future

@Singleton
class GitApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    gitRepositoryRepository: GitRepositoryRepository,
    gitRepositoryJsonFactory: GitRepositoryJsonFactory
) {

  def allRepositoriesOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[GitRepositoryJson]]] =
    // Only the Admin and Developer roles are passed to this check; the single-repository method
    // passes no role list.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer)) { project =>
      implicit val io = ioContextProvider.readOnly
      gitRepositoryRepository.allRepositoriesOfProject(project.id).flatMap { list =>
        // The context arguments are passed explicitly, with appOperations serving as the execution
        // context for both the factory and the flatMap.
        gitRepositoryJsonFactory.create(list)(ctx, io, contexts.appOperations)
      }(contexts.appOperations)
    }

  def repositoryOfId(projectIdOrKey: String, repoIdOrName: String)(implicit ctx: UserContext): Future[GitRepositoryResource[GitRepositoryJson]] =
    userPrivilegeService.isMemberOfGitRepository(projectIdOrKey, repoIdOrName) { (project, repository) =>
      implicit val io = ioContextProvider.readOnly
      // The repository comes already resolved from the privilege check, so nothing is fetched from
      // GitRepositoryRepository here.
      gitRepositoryJsonFactory.create(repository)(ctx, io, contexts.appOperations)
    }

}
