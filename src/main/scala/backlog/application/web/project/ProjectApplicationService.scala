/*
 * Serves the web project screens and actions. Each public method first passes a
 * UserPrivilegeService check (a role, project-leader rights or project membership), then gets an
 * IO context from IOContextProvider and delegates to a contents factory, a repository or
 * ProjectService. Display-only paths use readOnly() or get(). Writes run inside futureLocalTx, so
 * the change and the contents built after it share one transaction. On update, a
 * ValidationException is turned back into the edit form with field errors instead of failing the
 * future.
 */
package backlog.application.web.project

import javax.inject.{Inject, Singleton}

import backlog.application.api.project.{AddProjectCommand, UpdateProjectDisplayOrderCommand}
import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.application.web.common.{ErrorDto, FieldError}
import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationException
import backlog.domain.model.notification.NotificationRepository
import backlog.domain.model.project._
import backlog.domain.model.space.Role
import backlog.support.{Contexts, IOContextProvider}

import scala.concurrent.Future

@Singleton
class ProjectApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  projectService: ProjectService,
  viewProjectContentsFactory: ViewProjectContentsFactory,
  viewListProjectContentsFactory: ViewListProjectContentsFactory,
  viewAddProjectContentsFactory: ViewAddProjectContentsFactory,
  viewEditProjectContentsFactory: ViewEditProjectContentsFactory,
  viewProjectUsersContentsFactory: ViewProjectUsersContentsFactory,
  viewLastUpdatedItemsFeedContentsFactory: ViewLastUpdatedItemsFeedContentsFactory,
  projectRepository: ProjectRepository,
  projectUserRepository: ProjectUserRepository,
  notificationRepository: NotificationRepository) {

  import contexts.appOperations

  /**
   * isMemberOfProjectIdOrKey resolves the key to a Project and passes it to the block, so the
   * factory gets an already-checked project.
   */
  def viewProject(projectKey: String)(implicit ctx: UserContext): Future[ProjectResource[ViewProjectContents]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectKey) { project: Project =>
      implicit val io = ioContextProvider.readOnly()
      viewProjectContentsFactory.create(project)
    }

  def viewListProject()(implicit ctx: UserContext): Future[ViewListProjectContents] =
    // Only the Admin role may list projects; None is passed as the factory's single argument.
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly()
      viewListProjectContentsFactory.create(None)
    }

  def updateProjectDisplayOrder(command: UpdateProjectDisplayOrderCommand)(implicit ctx: UserContext): Future[Unit] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        // The new order is written for the current user's space, taking the project ids in the
        // sequence the command supplies.
        projectRepository.updateProjectDisplayOrder(ctx.space.id, command.projectIds)
      }
    }
  }

  def viewAddProject(dialogMode: Option[Boolean], flashMessage: Option[String], errorDto: Option[ErrorDto], form: Option[AddProjectForm])(
    implicit ctx: UserContext): Future[ViewAddProjectContents] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        (errorDto, form) match {
          case (Some(e), Some(f)) =>
            viewAddProjectContentsFactory.failed(dialogMode, f, e)
          case _ =>
            viewAddProjectContentsFactory.create(dialogMode, flashMessage)
        }
      }
    }
  }

  def addProject(command: AddProjectCommand, dialogMode: Option[Boolean])(implicit ctx: UserContext): Future[ViewAddProjectContents] =
    // Unlike the other admin-only actions, projectLeader = true is passed here too, so project
    // leaders also pass the check.
    userPrivilegeService.hasRole(Seq(Role.Admin), projectLeader = true) {
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          project <- projectService.addProject(command.name,
                                               command.key,
                                               command.chartEnabled,
                                               command.useResolvedForChart,
                                               command.subtaskingEnabled,
                                               command.projectLeaderCanEditProjectLeader,
                                               command.wikiTreeViewEnable,
                                               command.textFormattingRule)
          // Built in the same transaction after addProject succeeds, carrying the localized
          // completion message. If addProject fails, no contents are built.
          contents <- viewAddProjectContentsFactory.success(dialogMode, project, ctx.messages("msg.addproject.complete"))
        } yield contents
      }
    }

  def viewEditProject(projectId: ProjectId, flashMessage: Option[String], errorDto: Option[ErrorDto], form: Option[EditProjectForm])(
    implicit ctx: UserContext): Future[ProjectResource[ViewEditProjectContents]] =
    // Admins and project leaders may open the edit page. The project is resolved by the check
    // rather than loaded here.
    userPrivilegeService.isMemberOfProjectId(projectId, List(Role.Admin), projectLeader = true) { project =>
      implicit val io = ioContextProvider.readOnly()
      (errorDto, form) match {
        case (Some(e), Some(f)) => viewEditProjectContentsFactory.failed(project, f, e)
        case _                  => viewEditProjectContentsFactory.create(project, flashMessage)
      }
    }

  def deleteProject(projectId: ProjectId)(implicit ctx: UserContext): Future[Project] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          // The project is loaded inside the transaction before deletion. A failed lookup fails
          // the future, and deleteProject is never called.
          project        <- projectRepository.projectOfId(projectId)
          deletedProject <- projectService.deleteProject(project)
        } yield deletedProject
      }
    }
  }

  def updateProject(projectId: ProjectId, command: UpdateProjectCommand)(
    implicit ctx: UserContext): Future[ProjectResource[ViewEditProjectContents]] = {
    // oldProject is the state before the update. It is reused in the recovery branch so the form
    // is redisplayed against the unchanged project.
    userPrivilegeService.isMemberOfProjectId(projectId, List(Role.Admin), projectLeader = true) { oldProject =>
      ioContextProvider.futureLocalTx { implicit io =>
        val future = for {
          updatedProject <- projectService
            .updateProject(
              oldProject,
              newName = command.name,
              newKey = command.key,
              newChartEnabled = command.chartEnabled,
              newUseResolvedForChart = command.useResolvedForChart,
              newSubtaskingEnabled = command.subtaskingEnabled,
              newProjectLeaderCanEditProjectLeader = command.projectLeaderCanEditProjectLeader,
              newWikiTreeViewEnabled = command.wikiTreeViewEnable,
              newTextFormattingRule = command.textFormattingRule,
              newArchived = command.archived
            )
          contents <- viewEditProjectContentsFactory.success(updatedProject, ctx.messages("msg.editProject.saved"))
        } yield contents
        // Only ValidationException is recovered; any other failure propagates unchanged. The
        // submitted command is converted back into an EditProjectForm, so the user sees their own
        // input alongside the field errors.
        future.recoverWith {
          case e: ValidationException =>
            viewEditProjectContentsFactory.failed(oldProject,
                                                  EditProjectForm.toForm(command),
                                                  ErrorDto(fieldErrors = FieldError.toFieldErrors(e.errors)))
        }
      }
    }
  }

  def viewProjectUsersAjax(projectKey: String, count: Int)(implicit ctx: UserContext): Future[ProjectResource[ViewProjectUsersContents]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectKey) { project =>
      implicit val io = ioContextProvider.get()
      // count is passed straight to the repository together with the project id, and the resulting
      // list feeds the contents factory.
      projectUserRepository.allProjectUsersOfProjectOrderByActive(project.id, count).flatMap { list =>
        viewProjectUsersContentsFactory.create(list, project)
      }
    }

  def markResourceAsRead(resource: String)(implicit ctx: UserContext): Future[Boolean] =
    // Uses hasRole with its default arguments, unlike the admin-only methods, which pass an
    // explicit role list.
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.get()
      // The resource is marked read for the current user only; the Boolean comes directly from the
      // repository.
      notificationRepository.markResourceAsRead(ctx.user.id, resource)
    }

  def viewLastUpdatedItemsFeed(projectKey: String)(implicit ctx: UserContext): Future[ProjectResource[ViewLastUpdatedItemsFeedContents]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectKey) { project =>
      implicit val io = ioContextProvider.get()
      // Membership is checked by key as in viewProject, but the context comes from get() rather
      // than readOnly().
      viewLastUpdatedItemsFeedContentsFactory.create(project)
    }

}
