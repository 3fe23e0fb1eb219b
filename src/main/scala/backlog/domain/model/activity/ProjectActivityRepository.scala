/*
 * Keeps project activities in a Table keyed by id and answers filtered, paged lists of them. add
 * gives each activity the table's next id. Every list query filters by project ids and types and
 * pages by id through Pagination. The grouped queries then fold runs of member changes on the page
 * into one activity. ProjectActivityService records version changes through add.
 */
package backlog.domain.model.activity

import javax.inject.Singleton

import backlog.domain.model.UserContext
import backlog.domain.model.project.{ ProjectId, Version }
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Pagination, Table }

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class ProjectActivityRepository {
  private val activities = new Table[ProjectActivityId, ProjectActivity](_.id)

  def add(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity] =
    // Whatever id the incoming activity holds is replaced with activities.nextId() before it is
    // stored.
    activities.put(activity.copy(id = ProjectActivityId(activities.nextId())))

  def activityOfId(id: ProjectActivityId)(implicit io: IOContext): Future[ProjectActivity] =
    activities.one(s"No such activity: $id")(_.id == id)

  /**
   * An activity matches only when its own projectId is listed and its type is requested;
   * relatedProjectIds is not consulted, and an empty list of either matches nothing.
   */
  private def of(projectIds: List[ProjectId], types: List[ActivityType])(a: ProjectActivity) =
    projectIds.contains(a.projectId) && types.contains(a.activityType)

  def allActivities(projectIds: List[ProjectId], types: List[ActivityType], query: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] =
    // Pagination is keyed on the id as a Long.
    Future.successful(query.page(activities.filter(of(projectIds, types)))(_.id.value.toLong))

  def allActivitiesOfProject(projectId: ProjectId, types: List[ActivityType], query: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] =
    allActivities(List(projectId), types, query)

  def allActivitiesOfCreatedUser(userId: UserId, projectIds: List[ProjectId], types: List[ActivityType], query: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] =
    // Also requires the given creator, so activities with no creator never match.
    Future.successful(query.page(activities.filter(a => of(projectIds, types)(a) && a.createdUserId.contains(userId)))(_.id.value.toLong))

  /** Like allActivities, but consecutive member changes of one project by one user come as one activity. */
  def allGroupedActivitiesOfSpace(projectIds: List[ProjectId], types: List[ActivityType], query: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] =
    // Grouping runs after paging, so a run that spans two pages is grouped separately on each, and
    // a page can come back shorter than its size.
    Future.successful(group(query.page(activities.filter(of(projectIds, types)))(_.id.value.toLong)))

  def allGroupedActivitiesOfProject(projectId: ProjectId, types: List[ActivityType], query: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] =
    allGroupedActivitiesOfSpace(List(projectId), types, query)

  private def group(page: List[ProjectActivity]): List[ProjectActivity] =
    // Folding from the right lets each activity meet the already grouped rest. For Added(u1),
    // Deleted(u2), Added(u3) by one user in one project, the last two merge first, then the first
    // joins. The result is one activity listing all three, with users u1, u2, u3.
    page.foldRight(List.empty[ProjectActivity]) {
      case (a, next :: rest) if sameMemberEdit(a, next) =>
        val earlier = next.content match {
          case grouped: ProjectActivityGroupedEditMemberContent => grouped.groupProjectActivities
          case _                                                => List(next)
        }
        val users = (a :: earlier).flatMap(_.content match { case c: ProjectActivityProjectUserContent => c.users; case _ => Nil })
        // The merged activity keeps the id, type and times of the first activity of the run; users
        // keep their first-seen order without repeats.
        a.copy(content = ProjectActivityGroupedEditMemberContent(a :: earlier, users.distinct)) :: rest
      case (a, rest) => a :: rest
    }

  private def sameMemberEdit(a: ProjectActivity, b: ProjectActivity) =
    // Only ProjectUserAdded and ProjectUserDeleted merge, so group changes never join a run; two
    // activities that both lack a creator count as having the same one.
    a.projectId == b.projectId && a.createdUserId == b.createdUserId &&
      Set[ActivityType](ActivityType.ProjectUserAdded, ActivityType.ProjectUserDeleted).contains(a.activityType) &&
      Set[ActivityType](ActivityType.ProjectUserAdded, ActivityType.ProjectUserDeleted).contains(b.activityType)

  /** Removes at most limit activities of the project; returns how many. */
  def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int] = {
    // When more than limit activities match, which ones go depends on the order filter returns; a
    // limit of 0 selects none, so nothing is removed and 0 is returned.
    val ids = activities.filter(_.projectId == projectId).take(limit).map(_.id).toSet
    activities.remove(a => ids(a.id))
    Future.successful(ids.size)
  }
}

/**
 * Records the activities of version changes.
 */
@Singleton
class ProjectActivityService @javax.inject.Inject() (projectActivityRepository: ProjectActivityRepository) {

  /**
   * Each method only builds the activity and stores it; the implicit user context is not read.
   */
  def addVersionCreated(version: Version)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    projectActivityRepository.add(ProjectActivity.versionCreated(version))

  def addVersionUpdated(before: Version, after: Version)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    projectActivityRepository.add(ProjectActivity.versionUpdated(before, after))

  def addVersionDeleted(version: Version, by: Option[UserId])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    projectActivityRepository.add(ProjectActivity.versionDeleted(version, by))
}
