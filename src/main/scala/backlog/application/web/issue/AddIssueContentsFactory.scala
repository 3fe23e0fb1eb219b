/*
 * Builds AddIssueContents for three ways of opening the add-issue page: blank, copied from an
 * existing issue, or started with a given state string. All three funnel into create, which reads
 * user, language, licence and space from the implicit context and gathers header, nav, theme,
 * holidays, licence check and attachment size before optionally turning the prefill issue into
 * JSON.
 */
package backlog.application.web.issue

import javax.inject._
import backlog.application.api.issue.IssueJsonFactory
import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.issue._
import backlog.domain.model.licence.LicenceService
import backlog.domain.model.project._
import backlog.domain.model.space.HolidaySupport
import backlog.support.IOContext
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

class AddIssueContentsFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    newProjectNavDtoFactory: NewProjectNavDtoFactory,
    projectHeaderDtoFactory: ProjectHeaderDtoFactory,
    licenceService: LicenceService,
    projectThemeRepository: ProjectThemeRepository,
    attachmentRepository: AttachmentRepository,
    issuePayloadMapper: IssueJsonFactory,
    holidaySupport: HolidaySupport,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository
) {

  def createAddNewIssue(project: Project)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[AddIssueContents] = {
    create(project)
  }

  def createCopyIssue(project: Project, issue: Issue)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[AddIssueContents] = {
    // Keeps the source issue's other fields but moves it into the target project and resets
    // priority to Normal and status to Created, so a copy never inherits the original's progress.
    val copyIssue = issue.copy(
      projectId = project.id,
      priorityId = Priority.Normal,
      statusId = Status.Created
    )
    create(project, Some(copyIssue))
  }

  def createAddNewIssueFromTypetalk(project: Project, state: String, summary: String, description: String)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[AddIssueContents] = {
    // Only the state reaches the page; no issue is prefilled.
    create(project, None, Some(state))
  }

  private def create(project: Project, issue: Option[Issue] = None, state: Option[String] = None)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[AddIssueContents] = {
    val user = ctx.user
    // Each step is a flatMap, so the lookups run one after another, not in parallel; a failure in
    // any step fails the returned future.
    for {
      headerDto        <- headerDtoFactory.create
      projectNavDto    <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, user)
      // Falls back to the default theme when the project has none stored.
      projectTheme     <- projectThemeRepository.optProjectThemeOfProject(project.id).map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
      holidaysJson     <- holidaySupport.getHolidayJson(ctx.currentLang)
      canAddIssue      <- licenceService.canAddIssue(ctx.licence, project.id)
      attachmentAmount <- attachmentRepository.attachmentTotalSizeOfSpace(ctx.space.id)
      issuePayload <- issue match {
        case Some(x) => issuePayloadMapper.create(x).map(Some(_))
        case None    => Future.successful(None)
      }
    } yield {
      AddIssueContents(
        headerDto = headerDto,
        projectNavDto = projectNavDto,
        projectHeaderDto = projectHeaderDto,
        projectTheme = projectTheme,
        project = project,
        holidaysJson = holidaysJson,
        canAddIssue = canAddIssue,
        canAddAttachmentToSpace = ctx.licence.checkAttachmentLimit(attachmentAmount),
        canAddAttachmentToIssue = true,
        attachmentAmount = attachmentAmount,
        issuePayload = issuePayload,
        state = state,
        entryPoint = None
      )
    }
  }
}
