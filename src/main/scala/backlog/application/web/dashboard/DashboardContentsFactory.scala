/*
 * Assembles a DashboardContents for the current user by chaining asynchronous repository queries
 * in one for-comprehension. Each generator runs only after the previous future completes, so the
 * queries execute one after another, and a failure in any of them fails the whole result. Earlier
 * results feed later steps: the related project ids scope the Git, pull request and activity
 * queries, and whether any project has an internal Git setting decides if pull requests are
 * fetched. Per-project and per-pull-request detail is loaded through the private helpers and
 * collected with Future.sequence, which keeps the input order.
 */
package backlog.application.web.dashboard

import java.time.{Instant, ZoneOffset, ZonedDateTime}
import javax.inject.{Inject, Singleton}

import backlog.application.api.activity.ProjectActivityJsonFactory
import backlog.application.web.common.{FlashMessageDto, HeaderDtoFactory}
import backlog.domain.model.activity.{ActivityType, ProjectActivityRepository}
import backlog.domain.model.git.{GitRepositoryRepository, GitSettingRepository}
import backlog.domain.model.information.InformationRepository
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.project.{Project, ProjectRepository, ProjectThemeRepository}
import backlog.domain.model.pullrequest.{PullRequest, PullRequestRepository}
import backlog.domain.model.space.UserRepository
import backlog.domain.model.subversion.SubversionSettingRepository
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.support.{IOContext, PaginationQuery}

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class DashboardContentsFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    userRepository: UserRepository,
    projectRepository: ProjectRepository,
    projectThemeRepository: ProjectThemeRepository,
    projectActivityRepository: ProjectActivityRepository,
    issueRepository: IssueRepository,
    pullRequestRepository: PullRequestRepository,
    subversionSettingRepository: SubversionSettingRepository,
    gitRepositoryRepository: GitRepositoryRepository,
    gitSettingRepository: GitSettingRepository,
    projectActivityPayloadMapper: ProjectActivityJsonFactory,
    informationRepository: InformationRepository
) {

  /**
   * A true afterRegistration replaces any flashMessage passed in with the localized
   * account-creation message.
   */
  def create(afterRegistration: Boolean = false, flashMessage: Option[String])(implicit ctx: UserContext, io: IOContext,
                                                                               ec: ExecutionContext): Future[DashboardContents] = {

    val user          = ctx.user
    // The timeline only includes activity types the user's role may see.
    val activityTypes = ActivityType.availableActivities(user.role)
    // The timeline shows at most the 10 latest grouped activities.
    val pagination    = PaginationQuery(limit = 10)

    for {
      headerData      <- headerDtoFactory.dashboard()
      flashMessageDto = if (afterRegistration) FlashMessageDto(Some(ctx.messages("msg.authspaceorder.complete.account.creation.flash"))) else FlashMessageDto(flashMessage)
      allProjects     <- projectRepository.allRelatedProjectsOrderRecent(ctx.user.id)
      allProjectIds   = allProjects.map(_.id)
      userCount       <- userRepository.countUsersOfSpace(ctx.space.id)
      allGit          <- gitSettingRepository.allGitSettingOfProject(allProjectIds)
      // Pull requests are listed only when at least one related project has an internal Git
      // setting; otherwise myPullRequests is Nil without a query.
      usingGit        = allGit.exists(_.isInternal)
      // usingPR comes from the user's created or assigned pull request count being above zero,
      // independent of usingGit. It only feeds the fold rule in DashboardContents.
      usingPR         <- pullRequestRepository.countByCreatedOrAssigned(user.id).map(_ > 0)
      myPullRequests  <- if (usingGit) pullRequestRepository.allMyRequest(user.id, allProjectIds) else Future.successful(Nil)
      activities      <- projectActivityRepository.allGroupedActivitiesOfSpace(allProjectIds, activityTypes, pagination).flatMap(list => projectActivityPayloadMapper.create(list))
      // Each project costs three further sequential queries, and the DTOs keep the recent-first
      // project order.
      allProjectDto   <- Future.sequence(allProjects.map(projectDto))
      myPullReqDto    <- Future.sequence(myPullRequests.map(pullRequestDto))
      myAssignedCount <- issueRepository.countNotClosedByAssigned(user.id)
      myCreatedCount  <- issueRepository.countNotClosedByCreated(user.id)
      myWatchingCount <- issueRepository.countMyWatchingIssue(user.id)
      notice <- {
        // A user who never closed the notice gets the Unix epoch as the lower bound, so the query
        // is not restricted by a close time.
        val updatedAfter = ctx.noticeLastClosed.getOrElse(ZonedDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC))
        informationRepository.optLatestInformation("notice.dashboard", ctx.currentLang, updatedAfter)
      }
      noticePopup <- {
        val updatedAfter = ctx.noticePopupLastClosed.getOrElse(ZonedDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC))
        informationRepository.optLatestInformation("notice.dashboard.popup.update", ctx.currentLang, updatedAfter).map {
          // A popup notice is kept only if the user falls within the notice's creation range, and
          // is otherwise dropped to None.
          case Some(info) if info.isCreatedRangeBetween(ctx.user) => Some(info)
          case _                                                  => None
        }
      }
      calendarUrl       = BacklogUrl.calendarUrl(ctx.baseUrl, ctx.userSetting)
      // The getting-started message shows only to admins, and only when the admin is the sole user
      // or no project is related. For example, an admin in a 3-user space with no projects sees
      // it, while a non-admin never does.
      startMessageVisible = ctx.user.role.isAdmin && (userCount == 1 || allProjectDto.isEmpty)
    } yield {
      DashboardContents(
        headerDto = headerData,
        flashMessageDto = flashMessageDto,
        startMessageVisible = startMessageVisible,
        afterRegistration = afterRegistration,
        allProjects = allProjects,
        userCount = userCount,
        usingGit = usingGit,
        usingPR = usingPR,
        allProjectDto = allProjectDto,
        myPullRequests = myPullReqDto,
        activities = activities,
        myAssignedIssueCount = myAssignedCount,
        myCreatedIssueCount = myCreatedCount,
        myWatchingIssueCount = myWatchingCount,
        notice = notice,
        noticePopup = noticePopup,
        calendarUrl = calendarUrl
      )
    }
  }

  /**
   * Loads the theme, Subversion setting and Git setting of one project one after another.
   */
  private def projectDto(project: Project)(implicit io: IOContext, executor: ExecutionContext): Future[ProjectDto] = {
    for {
      theme <- projectThemeRepository.optProjectThemeOfProject(project.id)
      svn   <- subversionSettingRepository.optOfProject(project.id)
      git   <- gitSettingRepository.optOfProject(project.id)
    } yield ProjectDto(project, theme, svn, git)
  }

  private def pullRequestDto(pullRequest: PullRequest)(implicit ctx: UserContext, io: IOContext, executor: ExecutionContext): Future[PullRequestDto] =
    for {
      project    <- projectRepository.projectOfId(pullRequest.projectId)
      // When the pull request links no issue, no query runs and issueKey is None.
      issueKey   <- pullRequest.issueId.fold(Future.successful(Option.empty[String]))(id => issueRepository.issueKeyOfIssue(id).map(Some.apply))
      // Uses the id of the project just loaded to find the repository within that project.
      gitRepo    <- gitRepositoryRepository.repositoryOfId(project.id, pullRequest.repositoryId)
    } yield PullRequestDto(pullRequest, project, issueKey, gitRepo)
}
