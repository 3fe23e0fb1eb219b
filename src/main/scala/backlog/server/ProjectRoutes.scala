/*
 * Declares the project routes. The API routes cover projects, their members and administrators,
 * categories, issue types, versions, activities and disk usage. The page routes list, add, edit
 * and show projects, and show timelines. Each handler reads path groups and form fields into a
 * command or query and calls one application service method with the caller's context. The small
 * helpers turn request fields into pagination, activity queries, dates and three-state optional
 * updates, and addProjectCommand is shared by the API and the add page. Routes merges all into its
 * table, where the first match wins, so a fixed path is listed before the pattern P that would
 * also match it.
 */
package backlog.server

import java.time.LocalDate
import javax.inject.{ Inject, Singleton }

import backlog.application.api.activity.{ ActivityApplicationService, ActivityQuery }
import backlog.application.api.project._
import backlog.application.api.space.DiskUsageApplicationService
import backlog.application.web.activity.{ ActivityQuery => TimelineQuery }
import backlog.application.web.common.{ ErrorDto, FieldError }
import backlog.application.web.project.{ AddProjectForm, ProjectApplicationService => ProjectPages, UpdateProjectCommand => UpdateProjectForm }
import backlog.application.web.timeline.TimelineApplicationService
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.error.ValidationException
import backlog.domain.model.project.{ CategoryId, IssueTypeId, ProjectId, VersionId }
import backlog.domain.model.space.UserId
import backlog.support.{ Contexts, OffsetPagination, Order }


/**
 * The routes of projects, their settings, members and activities.
 */
@Singleton
class ProjectRoutes @Inject() (
    contexts: Contexts,
    projectApplicationService: ProjectApplicationService,
    categoryApplicationService: CategoryApplicationService,
    issueTypeApplicationService: IssueTypeApplicationService,
    versionApplicationService: VersionApplicationService,
    activityApplicationService: ActivityApplicationService,
    diskUsageApplicationService: DiskUsageApplicationService,
    projectPages: ProjectPages,
    timelineApplicationService: TimelineApplicationService
) {
  import Route._
  import contexts.appOperations

  /**
   * Matches a project id or key as one path segment, read by the handlers as request.path.head.
   * Later patterns add their own groups, read as path(1).
   */
  private val P = "/projects/([^/]+)"

  private def activityQuery(request: Request) =
    // activityTypeId may repeat, giving a list of types. Ids that are not numbers throw
    // NumberFormatException from toInt. count defaults to 20 and the order to descending.
    ActivityQuery(request.params("activityTypeId").map(t => ActivityType(t.toInt)), request.param("maxId").map(_.toLong),
      request.param("minId").map(_.toLong), request.order(Order.Descending), request.int("count").getOrElse(20))

  private def timelineQuery(request: Request) = {
    // Builds the activity query once and copies its fields into the web layer's own query type, so
    // the API and the timeline pages read the same parameters with the same defaults.
    val q = activityQuery(request)
    TimelineQuery(q.activityType, q.maxId, q.minId, q.order, q.count)
  }

  private def offsetPagination(request: Request) =
    // offset is optional and count defaults to 20; the last argument is 100 here.
    new OffsetPagination(request.int("offset"), request.order(Order.Descending), request.int("count").getOrElse(20), 100)

  /**
   * An absent field gives None. A field sent empty is passed to LocalDate.parse, which throws
   * DateTimeParseException.
   */
  private def date(request: Request, name: String) = request.param(name).map(LocalDate.parse)

  /** A field sent empty clears it; one not sent stays. */
  private def clearable[A](request: Request, name: String)(f: String => A) = request.param(name).map(v => Some(v).filter(_.nonEmpty).map(f))

  private def addProjectCommand(request: Request) =
    // name and key are required; every flag and the formatting rule stay optional. Both the API
    // POST and the add page build their command here.
    AddProjectCommand(request.required("name"), request.required("key"), request.bool("chartEnabled"), request.bool("useResolvedForChart"),
      request.bool("subtaskingEnabled"), request.bool("projectLeaderCanEditProjectLeader"), request.bool("wikiTreeViewEnable"),
      request.param("textFormattingRule"))

  /**
   * Reads the member's id from the userId form field, not from the path. A non-numeric value
   * throws NumberFormatException.
   */
  private def userId(request: Request) = UserId(request.required("userId").toInt)

  val all: List[Route] = List(
    // projects
    api("GET", "/projects") { (request, ctx) =>
      // Only all=true lists every project. A missing or false all lists the caller's related
      // projects, and archived passes through as an optional filter.
      if (request.bool("all").contains(true)) projectApplicationService.allProjects(request.bool("archived"))(ctx)
      else projectApplicationService.allRelatedProjects(request.bool("archived"))(ctx)
    },
    api("GET", "/projects/recent") { (_, ctx) => projectApplicationService.allRelatedProjectsOrderRecent()(ctx) },
    api("GET", "/users/myself/recentlyViewedProjects") { (request, ctx) =>
      projectApplicationService.recentlyViewedProjects(ctx.user.id, offsetPagination(request))(ctx)
    },
    api("POST", "/users/myself/recentlyViewedProjects") { (request, ctx) =>
      // The service's result is dropped, so the route answers with unit.
      projectApplicationService.addRecentlyViewedProject(request.required("projectIdOrKey"))(ctx).map(_ => ())
    },
    api("POST", "/projects") { (request, ctx) => projectApplicationService.addProject(addProjectCommand(request))(ctx) },
    api("GET", P) { (request, ctx) => projectApplicationService.projectOfIdOrKey(request.path.head)(ctx) },
    api("GET", P + "/image") { (request, ctx) => projectApplicationService.projectIcon(request.path.head)(ctx).map(_.data) },
    api("PATCH", P) { (request, ctx) =>
      // Every field is optional, so only the fields sent are passed as Some to the update.
      projectApplicationService.updateProject(request.path.head,
        UpdateProjectCommand(request.param("name"), request.param("key"), request.bool("chartEnabled"), request.bool("useResolvedForChart"),
          request.bool("subtaskingEnabled"), request.bool("projectLeaderCanEditProjectLeader"), request.bool("wikiTreeViewEnable"),
          request.param("textFormattingRule"), request.bool("archived")))(ctx)
    },
    api("DELETE", P) { (request, ctx) => projectApplicationService.deleteProject(request.path.head)(ctx) },
    // members and administrators
    api("GET", P + "/users") { (request, ctx) => projectApplicationService.allUsersOfProject(request.path.head)(ctx) },
    api("GET", P + "/users/active") { (request, ctx) =>
      projectApplicationService.allUsersOfProjectOrderByActive(request.path.head, request.int("count").getOrElse(20))(ctx)
    },
    api("POST", P + "/users") { (request, ctx) =>
      projectApplicationService.addProjectMember(request.path.head, AddProjectMemberCommand(userId(request)))(ctx)
    },
    api("DELETE", P + "/users") { (request, ctx) =>
      projectApplicationService.deleteProjectMember(request.path.head, DeleteProjectMemberCommand(userId(request)))(ctx)
    },
    api("GET", P + "/administrators") { (request, ctx) => projectApplicationService.allProjectAdministratorsOfProject(request.path.head)(ctx) },
    api("POST", P + "/administrators") { (request, ctx) =>
      projectApplicationService.addProjectAdministrator(request.path.head, AddProjectAdministratorCommand(userId(request)))(ctx)
    },
    api("DELETE", P + "/administrators") { (request, ctx) =>
      projectApplicationService.deleteProjectAdministrator(request.path.head, DeleteProjectAdministratorCommand(userId(request)))(ctx)
    },
    // categories
    api("GET", P + "/categories") { (request, ctx) => categoryApplicationService.allCategory(request.path.head)(ctx) },
    api("GET", P + "/categories/(\\d+)") { (request, ctx) =>
      // path.head is the project id or key and path(1) the numeric category id from the second
      // group.
      categoryApplicationService.categoryOfId(request.path.head, CategoryId(request.path(1).toInt))(ctx)
    },
    api("POST", P + "/categories") { (request, ctx) =>
      categoryApplicationService.addCategory(request.path.head, AddCategoryCommand(request.required("name")))(ctx)
    },
    api("PATCH", P + "/categories/(\\d+)") { (request, ctx) =>
      categoryApplicationService.updateCategory(request.path.head, CategoryId(request.path(1).toInt), UpdateCategoryCommand(request.required("name")))(ctx)
    },
    api("DELETE", P + "/categories/(\\d+)") { (request, ctx) =>
      categoryApplicationService.deleteCategory(request.path.head, CategoryId(request.path(1).toInt))(ctx)
    },
    // issue types
    api("GET", P + "/issueTypes") { (request, ctx) => issueTypeApplicationService.allIssueType(request.path.head)(ctx) },
    api("GET", P + "/issueTypes/(\\d+)") { (request, ctx) =>
      issueTypeApplicationService.issueTypeOfId(request.path.head, IssueTypeId(request.path(1).toInt))(ctx)
    },
    api("POST", P + "/issueTypes") { (request, ctx) =>
      issueTypeApplicationService.addIssueType(request.path.head, AddIssueTypeCommand(request.required("name"), request.required("color")))(ctx)
    },
    api("PATCH", P + "/issueTypes/(\\d+)") { (request, ctx) =>
      issueTypeApplicationService.updateIssueType(request.path.head, IssueTypeId(request.path(1).toInt),
        UpdateIssueTypeCommand(request.param("name"), request.param("color")))(ctx)
    },
    api("DELETE", P + "/issueTypes/(\\d+)") { (request, ctx) =>
      // The substitute issue type is required. Its id is passed along with the type being deleted.
      issueTypeApplicationService.deleteIssueType(request.path.head, IssueTypeId(request.path(1).toInt),
        DeleteIssueTypeCommand(IssueTypeId(request.required("substituteIssueTypeId").toInt)))(ctx)
    },
    // versions and milestones
    api("GET", P + "/versions") { (request, ctx) => versionApplicationService.allVersionsOfProject(request.path.head)(ctx) },
    api("GET", P + "/versions/(\\d+)") { (request, ctx) =>
      versionApplicationService.versionsOfId(request.path.head, VersionId(request.path(1).toInt))(ctx)
    },
    api("POST", P + "/versions") { (request, ctx) =>
      versionApplicationService.addVersion(request.path.head, AddVersionCommand(request.required("name"), request.param("description"),
        date(request, "startDate"), date(request, "releaseDueDate")))(ctx)
    },
    api("PATCH", P + "/versions/(\\d+)") { (request, ctx) =>
      versionApplicationService.updateVersion(request.path.head, VersionId(request.path(1).toInt),
        UpdateVersionCommand(request.param("name"), clearable(request, "description")(identity), clearable(request, "startDate")(LocalDate.parse),
          clearable(request, "releaseDueDate")(LocalDate.parse), request.bool("archived")))(ctx)
    },
    api("DELETE", P + "/versions/(\\d+)") { (request, ctx) =>
      versionApplicationService.deleteVersion(request.path.head, VersionId(request.path(1).toInt))(ctx)
    },
    // activities and disk usage
    api("GET", "/space/activities") { (request, ctx) => activityApplicationService.allActivitiesOfSpace(activityQuery(request))(ctx) },
    api("GET", P + "/activities") { (request, ctx) =>
      activityApplicationService.allActivitiesOfProject(request.path.head, activityQuery(request))(ctx)
    },
    api("GET", "/users/(\\d+)/activities") { (request, ctx) =>
      // The numeric user id is the only path group here, so it is path.head.
      activityApplicationService.allActivitiesOfUser(UserId(request.path.head.toInt), activityQuery(request))(ctx)
    },
    api("GET", "/space/diskUsage") { (_, ctx) => diskUsageApplicationService.diskUsageOfSpace()(ctx) },
    api("GET", P + "/diskUsage") { (request, ctx) => diskUsageApplicationService.diskUsageOfProject(request.path.head)(ctx) },
    // project pages
    page("GET", "/projects") { (_, ctx) => projectPages.viewListProject()(ctx) },
    page("POST", "/projects/order") { (request, ctx) =>
      // Takes the repeated projectId field in the order sent as the new display order.
      projectPages.updateProjectDisplayOrder(UpdateProjectDisplayOrderCommand(request.params("projectId").map(id => ProjectId(id.toInt))))(ctx)
    },
    page("GET", "/projects/add") { (request, ctx) => projectPages.viewAddProject(request.bool("dialogMode"), request.param("flashMessage"), None, None)(ctx) },
    page("POST", "/projects/add") { (request, ctx) =>
      val command = addProjectCommand(request)
      // A ValidationException re-renders the add form with status 400, carrying the field errors
      // and the values just sent. Any other failure is left to propagate.
      projectPages.addProject(command, request.bool("dialogMode"))(ctx).recoverWith {
        case e: ValidationException =>
          projectPages.viewAddProject(request.bool("dialogMode"), None, Some(ErrorDto(fieldErrors = FieldError.toFieldErrors(e.errors)(ctx))),
            Some(AddProjectForm.toForm(command)))(ctx).map(Response(400, _))
      }
    },
    page("GET", "/projects/(\\d+)/settings") { (request, ctx) =>
      // Settings pages take only a numeric project id, unlike P, which also accepts a key.
      projectPages.viewEditProject(ProjectId(request.path.head.toInt), None, None, None)(ctx)
    },
    page("POST", "/projects/(\\d+)/settings") { (request, ctx) =>
      projectPages.updateProject(ProjectId(request.path.head.toInt),
        UpdateProjectForm(request.param("name"), request.param("key"), request.bool("chartEnabled"), request.bool("useResolvedForChart"),
          request.bool("subtaskingEnabled"), request.bool("projectLeaderCanEditProjectLeader"), request.bool("wikiTreeViewEnable"),
          request.param("textFormattingRule"), request.bool("archived")))(ctx)
    },
    page("POST", "/projects/(\\d+)/delete") { (request, ctx) => projectPages.deleteProject(ProjectId(request.path.head.toInt))(ctx) },
    page("GET", P + "/members") { (request, ctx) =>
      projectPages.viewProjectUsersAjax(request.path.head, request.int("count").getOrElse(20))(ctx)
    },
    page("GET", P + "/updates") { (request, ctx) => projectPages.viewLastUpdatedItemsFeed(request.path.head)(ctx) },
    page("GET", "/projects/(\\d+)/timeline") { (request, ctx) =>
      // The project path group must be numeric here; the query is read the same way as the API's
      // activity query.
      timelineApplicationService.activitiesOfProject(ProjectId(request.path.head.toInt), timelineQuery(request))(ctx)
    },
    page("GET", P) { (request, ctx) => projectPages.viewProject(request.path.head)(ctx) },
    page("POST", "/notifications/read") { (request, ctx) => projectPages.markResourceAsRead(request.required("resource"))(ctx) },
    page("GET", "/timeline") { (request, ctx) => timelineApplicationService.activities(timelineQuery(request))(ctx) }
  )
}
