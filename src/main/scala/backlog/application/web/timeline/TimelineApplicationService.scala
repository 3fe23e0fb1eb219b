/*
 * Serves activity timelines for a whole space and for a single project, plus a dashboard comment
 * action, each wrapped in a privilege check. The two readers open a read-only IO context, load
 * grouped activities through the activity repository and hand them to the JSON factory. The
 * comment action instead runs inside a local transaction.
 */
package backlog.application.web.timeline

import javax.inject.{Inject, Singleton}

import scala.concurrent.Future
import backlog.application.UserPrivilegeService
import backlog.application.api.activity.{ProjectActivityJson, ProjectActivityJsonFactory}
import backlog.application.web.activity.ActivityQuery
import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ActivityType, ProjectActivityRepository}
import backlog.domain.model.issue.{CommentService, IssueId}
import backlog.domain.model.project.{ProjectId, ProjectRepository}
import backlog.domain.model.space.Role
import backlog.domain.model.space.Role.{Admin, Developer, GuestReporter, Reporter}
import backlog.support.{Contexts, FlagQuery, IOContextProvider}

@Singleton
class TimelineApplicationService @Inject() (
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  commentService: CommentService,
  projectRepository: ProjectRepository,
  projectActivityRepository: ProjectActivityRepository,
  projectActivityJsonFactory: ProjectActivityJsonFactory) {

  import contexts.appOperations

  def activities(query: ActivityQuery)(implicit ctx: UserContext): Future[List[ProjectActivityJson]] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly()
      // The activity types to query come from both the requested type and the user's role.
      val validActivityType = ActivityType.extractValidActivityType(query.activityType, ctx.user.role)

      for {
        // The ids of the projects related to the user limit the space-wide activity query to those
        // projects.
        projects <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both)(io)
        activities <- projectActivityRepository.allGroupedActivitiesOfSpace(projects.map(_.id), validActivityType, query)(io)
        json <- projectActivityJsonFactory.create(activities)(ctx, io, contexts.appOperations)
      } yield json
    }

  def activitiesOfProject(projectId: ProjectId, query: ActivityQuery)(implicit ctx: UserContext): Future[List[ProjectActivityJson]] =
    userPrivilegeService.isMemberOfProjectId(projectId) { _ =>
      val io = ioContextProvider.readOnly()

      for {
        activities <- projectActivityRepository.allGroupedActivitiesOfProject(
          projectId,
          ActivityType.availableActivities(ctx.user.role),
          query
        )(io)
        json <- projectActivityJsonFactory.create(activities)(ctx, io, contexts.appOperations)
      } yield json
    }.map(_.data)

  def dashboardAddComment(issueId: IssueId, content: String)(implicit ctx: UserContext) =
    // Only these four roles may add a comment from the dashboard.
    userPrivilegeService.isMemberOfIssueId(issueId, Seq[Role](Admin, Developer, Reporter, GuestReporter)) { (project, issue) =>
      // The comment is written inside a local transaction rather than the read-only context that
      // the readers use.
      ioContextProvider.futureLocalTx { implicit io =>
        commentService.addComment(issue, content)(ctx, io, contexts.appOperations)
      }
    }
}
