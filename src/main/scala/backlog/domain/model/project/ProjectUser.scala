/*
 * Holds project memberships in a Table keyed by project id and user id. Reads that return members
 * pass them through current, which swaps in each user as UserRepository now holds it and drops
 * rows whose user is no longer there. The membership tests match raw rows by id and, for the
 * leader checks, by the administrator flag. ProjectMemberService writes through the repository and
 * then records a ProjectActivity for each addition or removal.
 */
package backlog.domain.model.project

import javax.inject.{ Inject, Provider, Singleton }

import backlog.domain.model.{ SpaceContext, UserContext }
import backlog.domain.model.activity.{ ProjectActivity, ProjectActivityRepository }
import backlog.domain.model.space.{ User, UserId, UserRepository }
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Both parts identify one membership; projectMemberOfId needs both to match.
 */
case class ProjectUserId(projectId: ProjectId, userId: UserId)

/** One user's membership of a project; an administrator is a project leader. */
case class ProjectUser(projectId: ProjectId, user: User, administrator: Boolean = false, updatedUserId: Option[UserId] = None) {
  /**
   * Returns a changed copy and records the changer in updatedUserId; the copy must be saved with
   * update to take effect.
   */
  def addAdministratorRole(by: UserId): ProjectUser = copy(administrator = true, updatedUserId = Some(by))

  def deleteAdministratorRole(by: UserId): ProjectUser = copy(administrator = false, updatedUserId = Some(by))
}

@Singleton
class ProjectUserRepository @Inject() (userRepository: Provider[UserRepository]) {
  /**
   * Rows are keyed by the (project, user) pair. The field is visible within model, so
   * ProjectMemberService scans it directly.
   */
  private[model] val members = new Table[(ProjectId, UserId), ProjectUser](m => (m.projectId, m.user.id))

  /** The rows with their users as they are now. */
  private def current(rows: List[ProjectUser]) =
    // The Provider gets UserRepository only when this runs. A row whose user id is missing from
    // UserRepository is dropped, so the result can be shorter than the stored rows.
    rows.flatMap(m => userRepository.get().users.find(_.id == m.user.id).map(u => m.copy(user = u)))

  def isMemberOfSameProject(userId: UserId, otherUserId: UserId)(implicit io: IOContext): Future[Boolean] = {
    // The other user's projects are collected first, and the result is true when userId also
    // belongs to one of them. A user compared with themself gives true whenever they belong to any
    // project.
    val projectIds = members.filter(_.user.id == otherUserId).map(_.projectId).toSet
    Future.successful(members.find(m => m.user.id == userId && projectIds(m.projectId)).isDefined)
  }

  def isMemberOfProject(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.projectId == projectId && m.user.id == userId).isDefined)

  def isProjectLeader(projectId: ProjectId, user: User)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.projectId == projectId && m.user.id == user.id && m.administrator).isDefined)

  def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean] =
    Future.successful(members.find(m => m.user.id == user.id && m.administrator).isDefined)

  /** At most count members, the most recently signed-in first. */
  def allProjectUsersOfProjectOrderByActive(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[ProjectUser]] =
    // The sort key is the negated last-login epoch second, so later logins come first. Option
    // ordering puts None before any Some, so members with no recorded login come ahead of the
    // rest.
    Future.successful(current(members.filter(_.projectId == projectId)).sortBy(_.user.lastLoginTime.map(-_.toEpochSecond)).take(count))

  def projectMemberOfId(id: ProjectUserId)(implicit io: IOContext): Future[ProjectUser] =
    // Goes through current, so a member whose user has left UserRepository counts as missing and
    // gives the failed Future.
    current(members.filter(m => m.projectId == id.projectId && m.user.id == id.userId)) match {
      case member :: _ => Future.successful(member)
      case Nil         => Future.failed(new NoSuchElementException(s"No member ${id.userId} in project ${id.projectId}"))
    }

  def add(projectUser: ProjectUser)(implicit io: IOContext): Future[ProjectUser] = members.put(projectUser)

  def update(projectUser: ProjectUser)(implicit io: IOContext): Future[ProjectUser] = members.put(projectUser)

  def remove(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Unit] =
    // Both ids must match, so only that one membership is removed.
    members.remove(m => m.projectId == projectId && m.user.id == userId)
}

/**
 * Adds and removes project members, recording each change as a project activity.
 */
@Singleton
class ProjectMemberService @Inject() (projectUserRepository: ProjectUserRepository, projectActivityRepository: ProjectActivityRepository) {

  def addMember(project: Project, user: User, by: User)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[(ProjectUser, ProjectActivity)] =
    // The membership is written before the activity, so if the activity write fails the member
    // stays added and the caller gets the failure.
    for {
      // New members never start as project leaders.
      member   <- projectUserRepository.add(ProjectUser(project.id, user, updatedUserId = Some(by.id)))
      activity <- projectActivityRepository.add(ProjectActivity.projectUserAdded(project.id, List(user), None, Some(by.id)))
    } yield (member, activity)

  def removeMember(project: Project, user: User, by: User)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    for {
      // The row is removed before the activity is recorded, in the same order as addMember.
      _        <- projectUserRepository.remove(project.id, user.id)
      activity <- projectActivityRepository.add(ProjectActivity.projectUserDeleted(project.id, List(user), Some(by.id)))
    } yield activity

  /** Takes the project leader right of the user away in every project. */
  def removeProjectLeaderPrivilegeOfAll(user: User)(implicit ctx: SpaceContext, io: IOContext, ec: ExecutionContext): Future[Unit] = {
    // Scans the Table directly and not through current, so rows whose user is missing from
    // UserRepository are also cleared.
    projectUserRepository.members.filter(m => m.user.id == user.id && m.administrator).foreach(m => projectUserRepository.update(m.copy(administrator = false)))
    Future.successful(())
  }
}
