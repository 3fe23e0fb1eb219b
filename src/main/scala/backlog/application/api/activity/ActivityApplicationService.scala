/*
 * Serves activity feeds as JSON for the whole space, for one project or for one user. Each method
 * runs its body inside a UserPrivilegeService check and opens a read-only IO context. It narrows
 * the requested activity types by the caller's role, loads matching activities from
 * ProjectActivityRepository and converts them with ProjectActivityJsonFactory.
 */
package backlog.application.api.activity

import javax.inject.{Inject, Singleton}

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ ActivityType, ProjectActivityRepository }
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.space.UserId
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Future

@Singleton
class ActivityApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    projectRepository: ProjectRepository,
    projectActivityRepository: ProjectActivityRepository,
    projectActivityJsonFactory: ProjectActivityJsonFactory
) {
  import contexts.appOperations

  def allActivitiesOfSpace(query: ActivityQuery)(implicit ctx: UserContext): Future[List[ProjectActivityJson]] = {
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      // Activity types the caller's role may not see are dropped here, before the repository query
      // runs.
      val validActivityType = ActivityType.extractValidActivityType(query.activityType, ctx.user.role)
      for {
        // The space feed is limited to projects related to the calling user, so other projects'
        // activities never reach the query.
        projects <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both)
        activities <- projectActivityRepository.allActivities(projects.map(_.id), validActivityType, query)
        json <- projectActivityJsonFactory.create(activities)
      } yield json
    }
  }

  def allActivitiesOfProject(projectIdOrKey: String, query: ActivityQuery)(implicit ctx: UserContext): Future[ProjectResource[List[ProjectActivityJson]]] = {
    // The block receives the project resolved from the id or key and runs only when the caller is
    // a member of it; the result is wrapped in ProjectResource.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.readOnly
      val validActivityType = ActivityType.extractValidActivityType(query.activityType, ctx.user.role)
      projectActivityRepository.allActivitiesOfProject(project.id, validActivityType, query).flatMap { list =>
        projectActivityJsonFactory.create(list)
      }
    }
  }

  def allActivitiesOfUser(userId: UserId, query: ActivityQuery)(implicit ctx: UserContext): Future[List[ProjectActivityJson]] = {
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      val validActivityType = ActivityType.extractValidActivityType(query.activityType, ctx.user.role)
      for {
        myProjectIds <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both).map(_.map(_.id))
        // The two project-id lists are intersected below; for example, caller projects 1, 2, 3 and
        // target projects 2, 4 give only project 2.
        targetProjectIds <- projectRepository.allRelatedProjects(userId, FlagQuery.Both).map(_.map(_.id))
        // only projects shared by the current user and the target user
        activities <- projectActivityRepository.allActivitiesOfCreatedUser(userId, myProjectIds intersect targetProjectIds, validActivityType, query)
        json <- projectActivityJsonFactory.create(activities)
      } yield json
    }
  }
}
