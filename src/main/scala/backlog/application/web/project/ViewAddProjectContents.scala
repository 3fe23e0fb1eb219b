/*
 * Builds the view model for the add-project page in three states: a blank form, the form refilled
 * after a project is created, and the submitted form shown again with its errors. Each factory
 * method awaits the page header and then the service's check on whether the user may add projects;
 * the for-comprehension runs these Futures one after the other. AddProjectForm holds the form
 * fields, fills itself from a saved Project and converts to and from AddProjectCommand.
 */
package backlog.application.web.project

import javax.inject.{ Inject, Singleton }

import backlog.application.api.project.AddProjectCommand
import backlog.application.web.common.{ ErrorDto, Errors, FlashMessageDto, FlashMessages, Header, HeaderDto, HeaderDtoFactory, PageContents }
import backlog.domain.model.UserContext
import backlog.domain.model.project.{ Project, ProjectId, ProjectService }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Errors, flash message and created id have defaults, so each factory method sets only the fields
 * its state needs.
 */
case class ViewAddProjectContents(
    headerDto: HeaderDto,
    errorDto: ErrorDto = ErrorDto(),
    flashMessageDto: FlashMessageDto = FlashMessageDto(),
    addProjectForm: AddProjectForm,
    createdProjectId: Option[ProjectId] = None,
    canAddProject: Boolean,
    dialogMode: Boolean
) extends PageContents with Header with Errors with FlashMessages {
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class ViewAddProjectContentsFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    projectService: ProjectService
) {
  /**
   * In the starting state, name and key are blank and chartEnabled follows the licence's gantt
   * flag. The wiki tree view starts on and the other switches start off. A missing dialogMode
   * counts as false.
   */
  def create(dialogMode: Option[Boolean], flashMessage: Option[String])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewAddProjectContents] =
    for {
      headerDto       <- headerDtoFactory.create()
      canAddProject   <- projectService.canAddProject
      chartEnabled     = ctx.licence.gantt
    } yield ViewAddProjectContents(
      headerDto = headerDto,
      flashMessageDto = FlashMessageDto(flashMessage),
      addProjectForm = AddProjectForm(name                              = "",
                                      key                               = "",
                                      chartEnabled                      = chartEnabled,
                                      useResolvedForChart               = false,
                                      subtaskingEnabled                 = false,
                                      projectLeaderCanEditProjectLeader = false,
                                      wikiTreeViewEnable                = true,
                                      textFormattingRule                = None),
      canAddProject = canAddProject,
      dialogMode = dialogMode.getOrElse(false)
    )

  /**
   * After a successful add, the form is refilled from the saved project so the page shows stored
   * values, and createdProjectId carries the new id.
   */
  def success(dialogMode: Option[Boolean], project: Project, flashMessage: String)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewAddProjectContents] =
    for {
      headerDto     <- headerDtoFactory.create()
      canAddProject <- projectService.canAddProject
    } yield ViewAddProjectContents(
      headerDto = headerDto,
      flashMessageDto = FlashMessageDto(Some(flashMessage)),
      addProjectForm = AddProjectForm.fill(project),
      createdProjectId = Option(project.id),
      canAddProject = canAddProject,
      dialogMode = dialogMode.getOrElse(false)
    )

  /**
   * After a rejected submission, the user's own input is returned with the errors, so nothing
   * typed is lost. No flash message is set.
   */
  def failed(dialogMode: Option[Boolean], addProjectForm: AddProjectForm, errorDto: ErrorDto)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewAddProjectContents] =
    for {
      headerDto     <- headerDtoFactory.create()
      canAddProject <- projectService.canAddProject
    } yield ViewAddProjectContents(
      headerDto = headerDto,
      errorDto = errorDto,
      addProjectForm = addProjectForm,
      canAddProject = canAddProject,
      dialogMode = dialogMode.getOrElse(false)
    )
}

case class AddProjectForm(
    name: String,
    key: String,
    chartEnabled: Boolean,
    useResolvedForChart: Boolean,
    subtaskingEnabled: Boolean,
    projectLeaderCanEditProjectLeader: Boolean,
    wikiTreeViewEnable: Boolean,
    textFormattingRule: Option[String]
)

object AddProjectForm {
  /**
   * chartEnabled is true only when the project uses both gantt and burndown, so gantt on with
   * burndown off gives false. A project with no setting gets false for
   * projectLeaderCanEditProjectLeader. The formatting rule is reduced to its key.
   */
  def fill(project: Project): AddProjectForm =
    AddProjectForm(
      name = project.name,
      key = project.projectKey,
      chartEnabled = project.useGantt && project.useBurndown,
      useResolvedForChart = project.useResolvedForChart,
      subtaskingEnabled = project.useParentChildIssue,
      projectLeaderCanEditProjectLeader = project.projectSetting.map(_.projectLeaderCanEditProjectLeader).getOrElse(false),
      wikiTreeViewEnable = project.useWikiTreeView,
      textFormattingRule = project.textFormattingRule.map(_.key)
    )

  /**
   * Each Boolean is wrapped as Some, so these flags are never None in the command, and toForm
   * turns them back unchanged.
   */
  def toCommand(form: AddProjectForm): AddProjectCommand =
    AddProjectCommand(
      name = form.name,
      key = form.key,
      chartEnabled = Option(form.chartEnabled),
      useResolvedForChart = Option(form.useResolvedForChart),
      subtaskingEnabled = Option(form.subtaskingEnabled),
      projectLeaderCanEditProjectLeader = Option(form.projectLeaderCanEditProjectLeader),
      wikiTreeViewEnable = Option(form.wikiTreeViewEnable),
      textFormattingRule = form.textFormattingRule
    )

  /**
   * A flag that is None or Some(false) becomes false. So a command with no wikiTreeViewEnable
   * yields false, unlike the true default set in create.
   */
  def toForm(command: AddProjectCommand): AddProjectForm =
    AddProjectForm(
      name = command.name,
      key = command.key,
      chartEnabled = command.chartEnabled.contains(true),
      useResolvedForChart = command.useResolvedForChart.contains(true),
      subtaskingEnabled = command.subtaskingEnabled.contains(true),
      projectLeaderCanEditProjectLeader = command.projectLeaderCanEditProjectLeader.contains(true),
      wikiTreeViewEnable = command.wikiTreeViewEnable.contains(true),
      textFormattingRule = command.textFormattingRule
    )
}
