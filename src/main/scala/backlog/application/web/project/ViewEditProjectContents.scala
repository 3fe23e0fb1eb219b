/*
 * Builds the page contents for a project's settings edit screen and converts between the edit form
 * and an update command. The factory loads the header, project navigation, project header and
 * theme one after another, using a default theme when the project has none stored. It then wraps
 * these with the project and a form. Its three entry points differ only in what they carry: create
 * prefills the form and takes an optional flash message, success always sets a flash message, and
 * failed keeps the submitted form and attaches errors. The companion object of EditProjectForm
 * maps a Project into the form, the form into an UpdateProjectCommand, and a command back into a
 * form.
 */
package backlog.application.web.project

import javax.inject.{Inject, Singleton}

import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.project.{Project, ProjectTheme, ProjectThemeRepository}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

/**
 * The error and flash message default to empty DTOs, so callers pass only the one that applies to
 * the outcome being rendered.
 */
case class ViewEditProjectContents(headerDto: HeaderDto,
                                   errorDto: ErrorDto = ErrorDto(),
                                   flashMessageDto: FlashMessageDto = FlashMessageDto(),
                                   projectNavDto: NewProjectNavDto,
                                   projectHeaderDto: ProjectHeaderDto,
                                   projectTheme: ProjectTheme,
                                   project: Project,
                                   editProjectForm: EditProjectForm)
    extends ProjectPageContents with Errors with FlashMessages {
  /**
   * Identifies the settings item as the current entry in the project navigation for this page.
   */
  override val currentProjectNavItem: String = "settings"
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class ViewEditProjectContentsFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    newProjectNavDtoFactory: NewProjectNavDtoFactory,
    projectHeaderDtoFactory: ProjectHeaderDtoFactory,
    projectThemeRepository: ProjectThemeRepository
) {
  /**
   * Each generator in the for-comprehension starts only after the previous future completes, so
   * the four lookups run in sequence. If any of them fails, the returned future fails. A None
   * flash message yields FlashMessageDto(None).
   */
  def create(project: Project,
             flashMessage: Option[String])(implicit ctx: UserContext,
                                           io: IOContext,
                                           ec: ExecutionContext): Future[ViewEditProjectContents] = {
    val user = ctx.user
    for {
      headerDto        <- headerDtoFactory.create()
      projectNavDto    <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, user)
      // When the repository returns None, a default theme built from the project id is used, so
      // projectTheme is never absent.
      projectTheme <- projectThemeRepository
                       .optProjectThemeOfProject(project.id)
                       .map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
    } yield
      ViewEditProjectContents(headerDto = headerDto,
                              flashMessageDto = FlashMessageDto(flashMessage),
                              projectNavDto = projectNavDto,
                              projectHeaderDto = projectHeaderDto,
                              projectTheme = projectTheme,
                              project = project,
                              editProjectForm = EditProjectForm.fill(project))
  }

  /**
   * Same assembly as create, except that the flash message is required and always wrapped in Some.
   */
  def success(project: Project, flashMessage: String)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[ViewEditProjectContents] = {
    val user = ctx.user
    for {
      headerDto        <- headerDtoFactory.create()
      projectNavDto    <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, user)
      projectTheme <- projectThemeRepository
                       .optProjectThemeOfProject(project.id)
                       .map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
    } yield
      ViewEditProjectContents(headerDto = headerDto,
                              flashMessageDto = FlashMessageDto(Some(flashMessage)),
                              projectNavDto = projectNavDto,
                              projectHeaderDto = projectHeaderDto,
                              projectTheme = projectTheme,
                              project = project,
                              editProjectForm = EditProjectForm.fill(project))
  }

  /**
   * Uses the submitted form instead of refilling it from the project, so the user's rejected input
   * is shown again next to errorDto. No flash message is set.
   */
  def failed(project: Project, editProjectForm: EditProjectForm, errorDto: ErrorDto)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[ViewEditProjectContents] = {
    val user = ctx.user
    for {
      headerDto        <- headerDtoFactory.create()
      projectNavDto    <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, user)
      projectTheme <- projectThemeRepository
                       .optProjectThemeOfProject(project.id)
                       .map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
    } yield
      ViewEditProjectContents(headerDto = headerDto,
                              errorDto = errorDto,
                              projectNavDto = projectNavDto,
                              projectHeaderDto = projectHeaderDto,
                              projectTheme = projectTheme,
                              project = project,
                              editProjectForm = editProjectForm)
  }
}

/**
 * Flat, non-optional view of the editable project settings. Optional values from the project and
 * the command are resolved to concrete defaults before they land here.
 */
case class EditProjectForm(name: String,
                           key: String,
                           chartEnabled: Boolean,
                           useResolvedForChart: Boolean,
                           subtaskingEnabled: Boolean,
                           projectLeaderCanEditProjectLeader: Boolean,
                           wikiTreeViewEnable: Boolean,
                           textFormattingRule: Option[String],
                           archived: Boolean)

object EditProjectForm {
  /**
   * chartEnabled is true only when both useGantt and useBurndown are true: useGantt true with
   * useBurndown false gives false. A missing projectSetting makes
   * projectLeaderCanEditProjectLeader false. The formatting rule is reduced to its key.
   */
  def fill(project: Project): EditProjectForm =
    EditProjectForm(
        name = project.name,
        key = project.projectKey,
        chartEnabled = project.useGantt && project.useBurndown,
        useResolvedForChart = project.useResolvedForChart,
        subtaskingEnabled = project.useParentChildIssue,
        projectLeaderCanEditProjectLeader =
          project.projectSetting.map(_.projectLeaderCanEditProjectLeader).getOrElse(false),
        wikiTreeViewEnable = project.useWikiTreeView,
        textFormattingRule = project.textFormattingRule.map(_.key),
        archived = project.archived
    )

  /**
   * Option(...) on a Boolean field always gives Some, so every flag is sent. A null name or key
   * would become None, and textFormattingRule passes through unchanged.
   */
  def toCommand(form: EditProjectForm): UpdateProjectCommand =
    UpdateProjectCommand(
        name = Option(form.name),
        key = Option(form.key),
        chartEnabled = Option(form.chartEnabled),
        useResolvedForChart = Option(form.useResolvedForChart),
        subtaskingEnabled = Option(form.subtaskingEnabled),
        projectLeaderCanEditProjectLeader = Option(form.projectLeaderCanEditProjectLeader),
        wikiTreeViewEnable = Option(form.wikiTreeViewEnable),
        textFormattingRule = form.textFormattingRule,
        archived = Option(form.archived)
    )

  /**
   * Absent values fall back to "" for strings and false for flags: chartEnabled None and
   * Some(false) both give false. For a form whose name and key are not null,
   * toForm(toCommand(form)) returns an equal form.
   */
  def toForm(command: UpdateProjectCommand): EditProjectForm =
    EditProjectForm(
        name = command.name.getOrElse(""),
        key = command.key.getOrElse(""),
        chartEnabled = command.chartEnabled.contains(true),
        useResolvedForChart = command.useResolvedForChart.contains(true),
        subtaskingEnabled = command.subtaskingEnabled.contains(true),
        projectLeaderCanEditProjectLeader = command.projectLeaderCanEditProjectLeader
          .contains(true),
        wikiTreeViewEnable = command.wikiTreeViewEnable.contains(true),
        textFormattingRule = command.textFormattingRule,
        archived = command.archived.contains(true)
    )
}
