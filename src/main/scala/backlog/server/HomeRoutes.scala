/*
 * Serves the dashboard pages and the global bar data every page loads. Each route forwards request
 * fields and the page context to the dashboard, timeline or global bar service. The recent-item
 * lists share one pagination, and the notification count is wrapped in a map.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.web.dashboard.DashboardApplicationService
import backlog.application.web.globalbar.GlobalBarApplicationService
import backlog.application.web.timeline.TimelineApplicationService
import backlog.domain.model.issue.IssueId
import backlog.support.{ Contexts, OffsetPagination, Order }

/**
 * The dashboard and the global bar every page shows.
 */
@Singleton
class HomeRoutes @Inject() (
    contexts: Contexts,
    dashboard: DashboardApplicationService,
    timeline: TimelineApplicationService,
    globalBar: GlobalBarApplicationService
) {
  import Route._
  import contexts.appOperations

  /**
   * Offset is optional and the order is always Descending. Count defaults to 10, and 100 is passed
   * as the last argument.
   */
  private def pagination(request: Request) =
    new OffsetPagination(request.int("offset"), Order.Descending, request.int("count").getOrElse(10), 100)

  /**
   * Wraps a bare number so it is returned under "count"; for example, 5 becomes Map("count" -> 5).
   */
  private def count(c: Int) = Map("count" -> c)

  val all: List[Route] = List(
    // dashboard
    page("GET", "/dashboard") { (request, ctx) => dashboard.viewDashboard(request.param("authKey"), request.param("flashMessage"))(ctx) },
    page("GET", "/dashboard/myIssues") { (request, ctx) => dashboard.dashboardMyIssues(request.param("filter").getOrElse(""))(ctx) },
    page("GET", "/dashboard/myIssues/(\\d+)") { (request, ctx) => dashboard.dashboardMyIssue(IssueId(request.path.head.toInt))(ctx) },
    page("POST", "/dashboard/comments") { (request, ctx) =>
      // issueId is required and parsed with toInt; missing content becomes an empty string.
      timeline.dashboardAddComment(IssueId(request.required("issueId").toInt), request.param("content").getOrElse(""))(ctx)
    },
    // global bar
    page("GET", "/globalbar/projects") { (_, ctx) => globalBar.allRelatedProjectsOrderRecent()(ctx) },
    page("GET", "/globalbar/recentIssues") { (request, ctx) => globalBar.recentlyViewedIssues(pagination(request))(ctx) },
    page("GET", "/globalbar/recentWikis") { (request, ctx) => globalBar.recentlyViewedWikis(ctx.user.id, pagination(request))(ctx) },
    page("GET", "/globalbar/watches") { (_, ctx) => globalBar.getWatchItems()(ctx) },
    page("POST", "/globalbar/watches/markAsChecked") { (_, ctx) => globalBar.markAsNoticeChecked()(ctx) },
    page("GET", "/globalbar/notifications/count") { (request, ctx) =>
      // Both read flags are passed as Options, so an absent flag stays None instead of becoming
      // false.
      globalBar.countNotification(request.bool("alreadyRead"), request.bool("resourceAlreadyRead"))(ctx).map(count)
    },
    page("GET", "/globalbar/notifications") { (request, ctx) =>
      // The id bounds are parsed as Long and the limit is optional.
      globalBar.getNotifications(request.param("minId").map(_.toLong), request.param("maxId").map(_.toLong), request.int("limit"))(ctx)
    },
    page("POST", "/globalbar/notifications/markAsRead") { (_, ctx) => globalBar.markAsRead()(ctx) },
    page("GET", "/globalbar/timer") { (_, ctx) => globalBar.getContentsByTimer()(ctx) }
  )
}
