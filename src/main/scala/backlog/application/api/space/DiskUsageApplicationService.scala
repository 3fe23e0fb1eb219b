/*
 * Reports disk usage to space admins, for the whole space or for one project. Each method passes
 * its body to userPrivilegeService.hasRole with Admin as the only allowed role. Inside, it uses
 * the app-operations execution context and a read-only IO context. It then resolves projects
 * before querying their usage.
 */
package backlog.application.api.space

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.space.{ DiskUsageRepository, ProjectDiskUsage, Role, SpaceDiskUsage }
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Future

@Singleton
class DiskUsageApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    projectRepository: ProjectRepository,
    diskUsageRepository: DiskUsageRepository
) {
  def diskUsageOfSpace()(implicit ctx: UserContext): Future[SpaceDiskUsage] =
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val ec = contexts.appOperations
      implicit val io = ioContextProvider.readOnly

      for {
        // FlagQuery.Both is passed and no project is filtered out here; only the ids go to the
        // usage query.
        ids <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both).map(_.map(_.id))
        // Runs only after the project ids resolve, because the for-comprehension chains it with
        // flatMap.
        diskUsages <- diskUsageRepository.allDiskUsagesOfProjectIds(ids)
      } yield SpaceDiskUsage(ctx.licence.storageLimit, diskUsages)
    }

  def diskUsageOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectDiskUsage] =
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val ec = contexts.appOperations
      implicit val io = ioContextProvider.readOnly
      for {
        // The string may be a project id or a key, looked up within the caller's space only.
        project <- projectRepository.projectOfIdOrKey(ctx.space.id, projectIdOrKey)
        diskUsages <- diskUsageRepository.allDiskUsagesOfProjectId(project.id)
      } yield ProjectDiskUsage(project.id, diskUsages)
    }
}
