/*
 * Holds everything the dashboard page renders and derives the column layout from the viewer's fold
 * state. The two width methods read the same four panel fold flags, and they can never both be
 * true, because the left one needs the timeline open and the right one needs it folded. A third
 * method checks the session for a login-tracking marker.
 */
package backlog.application.web.dashboard

import backlog.application.api.activity.ProjectActivityJson
import backlog.application.web.common.{FlashMessageDto, FlashMessages, Header, HeaderDto, PageContents}
import backlog.application.web.tracking.ActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.information.Information
import backlog.domain.model.project.Project

case class DashboardContents(
    headerDto: HeaderDto,
    flashMessageDto: FlashMessageDto = FlashMessageDto(),
    startMessageVisible: Boolean = false,
    override val afterRegistration: Boolean = false,
    initialMyIssueType: String = "issue",
    allProjects: List[Project],
    userCount: Int,
    usingGit: Boolean,
    usingPR: Boolean,
    allProjectDto: List[ProjectDto],
    myPullRequests: List[PullRequestDto],
    activities: List[ProjectActivityJson],
    myAssignedIssueCount: Int,
    myCreatedIssueCount: Int,
    myWatchingIssueCount: Int,
    notice: Option[Information],
    noticePopup: Option[Information],
    calendarUrl: String
) extends PageContents
    with Header
    with FlashMessages {

  /**
   * Names the page-specific stylesheet, in place of the PageContents default.
   */
  override val pageCssName: Option[String] = Some("Dashboard")

  /**
   * Left column is narrow only when every left-side panel is collapsed and the timeline is open,
   * e.g. project list, pull requests and my issues all folded with the timeline unfolded.
   */
  def isLeftNarrow()(implicit ctx: UserContext): Boolean = {
    val foldPJ = ctx.isFolding("dashboard", "projectlist")
    // The pull request panel counts as folded when the user folded it, when the user's role is not
    // developer, or when the user has no pull requests, so a non-developer never keeps it open.
    val foldPR = ctx.isFolding("dashboard", "my_pullrequests") || !ctx.user.role.isDeveloper || !usingPR
    val foldMI = ctx.isFolding("dashboard", "my_issues")
    val foldTL = ctx.isFolding("dashboard", "timeline")

    foldPJ && foldPR && foldMI && !foldTL
  }

  /**
   * Right column is narrow when the timeline is folded and at least one left panel stays open,
   * e.g. project list open and timeline folded gives true.
   */
  def isRightNarrow()(implicit ctx: UserContext): Boolean = {
    val foldPJ = ctx.isFolding("dashboard", "projectlist")
    val foldPR = ctx.isFolding("dashboard", "my_pullrequests") || !ctx.user.role.isDeveloper || !usingPR
    val foldMI = ctx.isFolding("dashboard", "my_issues")
    val foldTL = ctx.isFolding("dashboard", "timeline")

    (!foldPJ || !foldPR || !foldMI) && foldTL
  }

  /**
   * True only while the session holds the login-tracking key, which lets the page decide whether
   * to emit the login tracking event.
   */
  def needLoggedInTracking()(implicit ctx: UserContext): Boolean = {
    ctx.sessionValues.contains(ActionTracking.LOGGED_IN_TRACKING_NAME)
  }
}
