/*
 * Handles project operations: reading projects and their icons, listing projects, tracking
 * recently viewed projects, creating, updating and deleting projects, and managing members and
 * project administrators. Every public method first passes through a UserPrivilegeService guard.
 * Space- or user-wide calls use hasRole; project-scoped calls use isMemberOfProjectIdOrKey, which
 * hands the resolved Project to the block and yields a ProjectResource. Inside the guard, each
 * method picks an IO context from ioContextProvider: readOnly or get for reads, and futureLocalTx
 * for the multi-step writes to projects, recent projects and members. The administrator-role
 * changes run under get() instead. contexts.appOperations is imported in the methods that chain
 * Futures or open a transaction.
 */
package backlog.application.api.project

import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.UserPrivilegeService
import backlog.domain.model.job.JobService
import backlog.domain.model.notification.NotificationService
import backlog.domain.model.project._
import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.space._
import backlog.support._
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.{UserContext}
import backlog.application.ProjectResource
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

/**
 * A singleton holding no mutable state of its own, so concurrent requests share only the injected
 * services and repositories.
 */
@Singleton
class ProjectApplicationService @Inject()(contexts: Contexts,
                                          ioContextProvider: IOContextProvider,
                                          userPrivilegeService: UserPrivilegeService,
                                          projectService: ProjectService,
                                          jobService: JobService,
                                          notificationService: NotificationService,
                                          projectMemberService: ProjectMemberService,
                                          pushNotificationClient: PushNotificationClient,
                                          projectRepository: ProjectRepository,
                                          userRecentProjectRepository: UserRecentProjectRepository,
                                          projectIconRepository: ProjectIconRepository,
                                          spaceLogoRepository: SpaceLogoRepository,
                                          projectUserRepository: ProjectUserRepository,
                                          userRepository: UserRepository,
                                          userRecentProjectJsonFactory: UserRecentProjectJsonFactory)
    extends LazyLogging {

  def projectOfIdOrKey(idOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[Project]] =
    // The guard resolves the id or key and runs this block only when it admits the caller, so the
    // resolved project is returned unchanged.
    userPrivilegeService.isMemberOfProjectIdOrKey(idOrKey) { project =>
      implicit val io = ioContextProvider.readOnly
      Future successful project
    }

  def projectIcon(idOrKey: String)(
      implicit ctx: UserContext): Future[ProjectResource[(String, InputStream, Long)]] =
    // Any project member may read the icon; the result is whatever the icon or logo repository
    // yields.
    userPrivilegeService.isMemberOfProjectIdOrKey(idOrKey) { project =>
      import contexts.appOperations
      implicit val io = ioContextProvider.readOnly
      // Projects without their own icon fall back to the space logo
      projectIconRepository.iconOfProject(project) recoverWith {
        // Only NoSuchElementException triggers the fallback; any other failure from the icon
        // lookup propagates unchanged.
        case e: NoSuchElementException =>
          spaceLogoRepository.logoOfSpace(ctx.space)
      }
    }

  def allProjects(archived: Option[Boolean])(implicit ctx: UserContext): Future[List[Project]] =
    // Only Admin may list every project of the space; the archived option is passed to the
    // repository as a FlagQuery.
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly
      projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery(archived))
    }

  def allRelatedProjects(archived: Option[Boolean])(implicit ctx: UserContext): Future[List[Project]] =
    // hasRole() is called without an explicit role list, and the results are scoped to ctx.user.
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      projectRepository.allRelatedProjects(ctx.user.id, FlagQuery(archived))
    }

  def allRelatedProjectsOrderRecent()(implicit ctx: UserContext): Future[List[Project]] =
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      projectRepository.allRelatedProjectsOrderRecent(ctx.user.id)
    }

  def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(
      implicit ctx: UserContext): Future[List[UserRecentProjectJson]] =
    userPrivilegeService.hasRole() {
      import contexts.appOperations
      implicit val io = ioContextProvider.readOnly
      // The page is read for ctx.user.id, and the factory's Future result is flattened into the
      // returned Future.
      userRecentProjectRepository.recentlyViewedProjects(ctx.user.id, pagination).flatMap { list =>
        userRecentProjectJsonFactory.create(list)
      }
    }

  def addRecentlyViewedProject(idOrKey: String)(implicit ctx: UserContext): Future[_] =
    userPrivilegeService.isMemberOfProjectIdOrKey(idOrKey) { project =>
      import contexts.appOperations
      // Both steps share one local transaction, so the remove and the add run against the same IO
      // context.
      ioContextProvider.futureLocalTx { implicit io =>
        val userId = ctx.user.id
        for {
          // Removing before adding leaves a single fresh entry per user and project. Because the
          // for-comprehension is sequential, the add never runs if the remove fails.
          _ <- userRecentProjectRepository.remove(userId, project.id)
          _ <- userRecentProjectRepository.add(UserRecentProject.create(userId, project.id, Some(userId)))
        } yield ()
      }
    }

  def addProject(command: AddProjectCommand)(implicit ctx: UserContext): Future[Project] =
    // Creating a project requires the Admin role; every command field is forwarded positionally to
    // ProjectService inside a local transaction.
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      import contexts.appOperations
      ioContextProvider.futureLocalTx { implicit io =>
        projectService.addProject(command.name,
                                  command.key,
                                  command.chartEnabled,
                                  command.useResolvedForChart,
                                  command.subtaskingEnabled,
                                  command.projectLeaderCanEditProjectLeader,
                                  command.wikiTreeViewEnable,
                                  command.textFormattingRule)
      }
    }

  def updateProject(projectIdOrKey: String, command: UpdateProjectCommand)(
      implicit ctx: UserContext): Future[ProjectResource[Project]] =
    // The guard receives the Admin role plus the projectLeader and notMemberAdmin flags. The same
    // combination recurs on every member-management and administrator write below.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin),
                                                  projectLeader = true,
                                                  notMemberAdmin = true) { oldProject =>
      import contexts.appOperations
      ioContextProvider.futureLocalTx { implicit io =>
        // The project already resolved by the guard is passed as oldProject, so ProjectService
        // gets the current state along with the new values, including archived.
        projectService.updateProject(oldProject,
                                     command.name,
                                     command.key,
                                     command.chartEnabled,
                                     command.useResolvedForChart,
                                     command.subtaskingEnabled,
                                     command.projectLeaderCanEditProjectLeader,
                                     command.wikiTreeViewEnable,
                                     command.textFormattingRule,
                                     command.archived)
      }
    }

  def deleteProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[Project] =
    // Deletion is Admin-only and checked by role, not membership. The project is therefore looked
    // up inside the transaction, scoped to the caller's space.
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      import contexts.appOperations
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          project <- projectRepository.projectOfIdOrKey(ctx.space.id, projectIdOrKey)
          // If the lookup fails, the for-comprehension short-circuits and deleteProject is never
          // called.
          deleted <- projectService.deleteProject(project)
        } yield deleted
      }
    }

  def allUsersOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[User]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      // Unlike the listing methods above, member reads use ioContextProvider.get rather than
      // readOnly.
      implicit val io = ioContextProvider.get
      userRepository.allUsersOfProject(project.id)
    }

  def allUsersOfProjectOrderByActive(projectIdOrKey: String, count: Int)(
      implicit ctx: UserContext): Future[ProjectResource[List[ProjectUser]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.get
      // The count argument is passed straight through to the repository.
      projectUserRepository.allProjectUsersOfProjectOrderByActive(project.id, count)
    }

  def addProjectMember(projectIdOrKey: String, command: AddProjectMemberCommand)(
      implicit ctx: UserContext): Future[ProjectResource[User]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin),
                                                  projectLeader = true,
                                                  notMemberAdmin = true) { project =>
      import contexts.appOperations
      ioContextProvider.futureLocalTx { implicit io =>
        val result = for {
          // The target user is looked up within the caller's space; a failed lookup fails the
          // whole result before any membership check.
          targetUser <- userRepository.userOfId(command.userId, ctx.space.id, FlagQuery.True)
          // Adding an existing member is a no-op yielding None. Only a fresh add yields
          // Some(activity), taken from the second element of addMember's tuple.
          result <- projectUserRepository.isMemberOfProject(project.id, targetUser.id).flatMap {
            case true => Future.successful(None)
            case false =>
              projectMemberService.addMember(project, targetUser, by = ctx.user).map(t => Some(t._2))
          }
        } yield (targetUser, result)

        // These side effects are attached with foreach, so the returned Future does not wait for
        // them, and their failures are not propagated.
        result.foreach {
          case (targetUser, optActivity) =>
            // A webhook job is queued only when an activity exists. For example, re-adding user 7
            // who is already a member queues nothing.
            optActivity foreach { activity =>
              jobService.queueRequestWebhookJob(activity)
            }
            // No push notification when users add themselves
            if (targetUser.id != ctx.user.id) {
              pushNotificationClient.pushNotifiedUsers(List(targetUser))
            }
        }
        // The caller gets the target user whether or not a membership row was actually created.
        result.map(_._1)
      }
    }

  def deleteProjectMember(projectIdOrKey: String, command: DeleteProjectMemberCommand)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin),
                                                  projectLeader = true,
                                                  notMemberAdmin = true) { project =>
      import contexts.appOperations
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          targetUser <- userRepository.userOfId(command.userId, ctx.space.id, FlagQuery.True)
          // Removing a non-member succeeds silently, so repeated deletes are harmless; only actual
          // members go through removeMember.
          res <- projectUserRepository.isMemberOfProject(project.id, targetUser.id).flatMap {
            case true  => projectMemberService.removeMember(project, targetUser, by = ctx.user)
            case false => Future.successful(())
          }
        } yield ()
      }
    }

  def allProjectAdministratorsOfProject(projectIdOrKey: String)(
      implicit ctx: UserContext): Future[ProjectResource[List[User]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.get
      userRepository.allProjectAdministratorsOfProjectId(project.id)
    }

  def addProjectAdministrator(projectIdOrKey: String, command: AddProjectAdministratorCommand)(
      implicit ctx: UserContext): Future[ProjectResource[ProjectUser]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin),
                                                  projectLeader = true,
                                                  notMemberAdmin = true) { project =>
      import contexts.appOperations
      // This is a second check on top of the guard: Admin always passes, while other admitted
      // callers pass only if the project's projectLeaderCanEditProjectLeader flag is set.
      if (ctx.user.role == Role.Admin || project.projectLeaderCanEditProjectLeader) {
        implicit val io = ioContextProvider.get()
        for {
          // The membership is addressed by the composite ProjectUserId of this project and the
          // command's user.
          member <- projectUserRepository.projectMemberOfId(ProjectUserId(project.id, command.userId))
          user   <- userRepository.userOfId(member.user.id, FlagQuery.True)
          // Only a user whose role is Developer can be promoted; any other role fails with
          // IllegalArgumentException, and nothing is updated.
          modified <- user.role match {
            case Role.Developer =>
              // The acting user's id is passed to addAdministratorRole along with the member
              // record.
              projectUserRepository.update(member.addAdministratorRole(ctx.user.id))
            case _ =>
              Future.failed(new IllegalArgumentException("Only normal-user role can be a project administrator."))
          }
        } yield modified
      } else {
        // The exception carries an empty message, so callers must rely on its type, not its text.
        Future.failed(new UnauthorizedOperationException(""))
      }
    }

  def deleteProjectAdministrator(projectIdOrKey: String, command: DeleteProjectAdministratorCommand)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin),
                                                  projectLeader = true,
                                                  notMemberAdmin = true) { project =>
      import contexts.appOperations
      // The same two-part authorisation as addProjectAdministrator applies here.
      if (ctx.user.role == Role.Admin || project.projectLeaderCanEditProjectLeader) {
        implicit val io = ioContextProvider.get()
        for {
          member <- projectUserRepository.projectMemberOfId(ProjectUserId(project.id, command.userId))
          // Unlike the add path, no role check is made on the target user before the administrator
          // role is removed.
          _      <- projectUserRepository.update(member.deleteAdministratorRole(ctx.user.id))
        } yield ()
      } else {
        Future.failed(new UnauthorizedOperationException(""))
      }
    }
}
