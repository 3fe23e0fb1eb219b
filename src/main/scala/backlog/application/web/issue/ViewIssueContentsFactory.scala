/*
 * Builds everything the issue page shows for one issue as a single ViewIssueContents. create
 * chains about twenty lookups: the project, the page header and navigation, the theme, custom
 * fields and their values, users, the parent and children, attachments, shared files, the watch,
 * the comment count, the recent read and the holidays. It then assembles the page from them. The
 * description is rendered for the project. Users become select items. The autosave, conflict,
 * token and dialog flags start false, with no source view. The licence attribute decides whether
 * custom field values are read.
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.customfield.definition.CustomFieldRepository
import backlog.domain.model.customfield.value.CustomFieldValueRepository
import backlog.domain.model.issue._
import backlog.domain.model.project.{ ProjectRepository, ProjectTheme, ProjectThemeRepository }
import backlog.domain.model.sharedfile.SharedFileRepository
import backlog.domain.model.space.{ HolidaySupport, UserRepository }
import backlog.domain.model.watch.UserWatchRepository
import backlog.domain.model.wiki.TextRenderingService
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/**
 * The issue page. query is the query string of the search the issue was opened from; it gives the
 * previous and next issues.
 */
@Singleton
class ViewIssueContentsFactory @Inject() (
    headerDtoFactory: HeaderDtoFactory,
    newProjectNavDtoFactory: NewProjectNavDtoFactory,
    projectHeaderDtoFactory: ProjectHeaderDtoFactory,
    projectRepository: ProjectRepository,
    projectThemeRepository: ProjectThemeRepository,
    issueNaviHelperFactory: IssueNaviHelperFactory,
    customFieldRepository: CustomFieldRepository,
    customFieldValueRepository: CustomFieldValueRepository,
    customFieldDtoFactory: CustomFieldDtoFactory,
    userRepository: UserRepository,
    issueRepository: IssueRepository,
    attachmentRepository: AttachmentRepository,
    sharedFileRepository: SharedFileRepository,
    userWatchRepository: UserWatchRepository,
    commentRepository: CommentRepository,
    userRecentIssueRepository: UserRecentIssueRepository,
    holidaySupport: HolidaySupport,
    textRenderingService: TextRenderingService
) {

  def create(issue: Issue, queryText: Option[String], query: Option[String], flashMessage: Option[String])(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewIssueContents] = {
    // The licence's attribute flag is read once and reused: it gates the custom field values and
    // is passed on to the parent and child issue lookups.
    val attribute = ctx.licence.attribute
    // Each step is a Future chained by flatMap, so the lookups run one after another rather than
    // in parallel; if any of them fails, the returned Future fails with that error and no contents
    // are built.
    for {
      // The project is fetched first because most later steps key on project.id rather than on
      // issue.projectId.
      project          <- projectRepository.projectOfId(issue.projectId)
      headerDto        <- headerDtoFactory.create()
      projectNavDto    <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, ctx.user)
      // A project with no stored theme gets the default theme for its id, so projectTheme is never
      // absent.
      projectTheme     <- projectThemeRepository.optProjectThemeOfProject(project.id).map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
      customFields     <- customFieldRepository.allCustomFieldOfProject(project.id)
      // With no search query the helper gets None; otherwise the raw query string is parsed
      // together with the project's custom fields, which is why customFields must be loaded before
      // this step.
      naviHelper       <- issueNaviHelperFactory.create(issue, query.map(WebFindIssueQuery(_, customFields)))
      users            <- userRepository.allUsersOfProject(project.id)
      // Only an issue with a parent id triggers a lookup, whose result is wrapped in Some; without
      // one the step yields None at once.
      parentIssue      <- issue.parentIssueId.fold(Future.successful(Option.empty[Issue]))(id => issueRepository.issueOfId(id, attribute).map(Some(_)))
      // The children are used only through nonEmpty, to set isParentIssue.
      children         <- issueRepository.allChildIssues(issue.id, Nil, None, 1, attribute)
      // Without the licence attribute no custom field values are read, so customFieldDtos is built
      // from an empty list.
      values           <- if (attribute) customFieldValueRepository.allCustomFieldValuesOfIssue(issue.id) else Future.successful(Nil)
      customFieldDtos  <- customFieldDtoFactory.create(values, project)
      attachments      <- attachmentRepository.allAttachmentOfIssue(issue.id)
      sharedFiles      <- sharedFileRepository.allFilesOfIssue(issue.id)
      watch            <- userWatchRepository.optUserWatchOfUserAndIssue(ctx.user.id, issue.id)
      numComment       <- commentRepository.countAllCommentsOfIssue(issue.id)
      // The recent-read record becomes recentReadTime as the text of its updated time, or an empty
      // string if the user has no such record.
      recent           <- userRecentIssueRepository.optUserRecentIssue(ctx.user.id, project.id, issue.id)
      // The space-wide attachment total and the issue's attachment count feed the licence's two
      // attachment limit checks that set canAddAttachmentToSpace and canAddAttachmentToIssue.
      attachmentAmount <- attachmentRepository.attachmentTotalSizeOfSpace(ctx.space.id)
      attachmentCount  <- attachmentRepository.countAttachmentOfIssue(issue.id)
      // Holidays come in the user's language, else the space's, as currentLang chooses.
      holidaysJson     <- holidaySupport.getHolidayJson(ctx.currentLang)
    } yield ViewIssueContents(
      headerDto = headerDto,
      projectNavDto = projectNavDto,
      projectHeaderDto = projectHeaderDto,
      flashMessageDto = FlashMessageDto(flashMessage),
      naviHelper = naviHelper,
      projectTheme = projectTheme,
      project = project,
      projectUsers = users.map(u => SelectItem(u.name, u.id.toString)),
      issue = issue,
      formattedDescription = textRenderingService.renderIssueContent(issue.description.getOrElse(""), project, issue.id, checklistEnabled = true),
      isParentIssue = children.nonEmpty,
      customFieldValues = customFieldDtos,
      attachments = attachments,
      sharedFiles = sharedFiles,
      parentIssue = parentIssue,
      query = query,
      isWatching = watch.isDefined,
      numComment = numComment,
      recentReadTime = recent.fold("")(_.updated.toString),
      canAddAttachmentToSpace = ctx.licence.checkAttachmentLimit(attachmentAmount),
      canAddAttachmentToIssue = ctx.licence.checkAttachmentNumLimit(attachmentCount),
      attachmentAmount = attachmentAmount,
      holidaysJson = holidaysJson,
      autosaveSuccess = false,
      sourceViewIssue = None,
      archiveFileSizeLimit = ctx.configuration.archiveFileSizeLimit,
      isConflicted = false,
      isInvalidToken = false,
      dialogMode = false
    )
  }
}
