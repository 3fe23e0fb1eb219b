/*
 * In-memory store and queries for users. Most queries filter the users Table by space and by
 * FlagQuery on the disabled field. Project, group, issue and comment queries read those
 * repositories' tables directly, joining their user ids back to this table. Writes go through put:
 * add sets a new id; update keeps the stored external-account link.
 */
package backlog.domain.model.space

import javax.inject.{ Inject, Provider, Singleton }

import backlog.domain.model.group.{ GroupId, GroupRepository }
import backlog.domain.model.issue.{ CommentRepository, IssueId, IssueRepository }
import backlog.domain.model.project.{ ProjectId, ProjectUserRepository }
import backlog.support.{ FlagQuery, IOContext, Table }

import scala.concurrent.Future

@Singleton
class UserRepository @Inject() (projectUserRepository: ProjectUserRepository, groupRepository: GroupRepository,
                                issueRepository: Provider[IssueRepository], commentRepository: Provider[CommentRepository],
                                userOriginalDataRepository: UserOriginalDataRepository) {
  /**
   * Shared with UserService and others in model, which reach the table directly.
   */
  private[model] val users = new Table[UserId, User](_.id)

  /**
   * A user counts as enabled only when disabled is 0; the FlagQuery decides whether enabled,
   * disabled or both pass.
   */
  private def enabled(flag: FlagQuery)(user: User) = flag.accepts(user.disabled == 0)

  def userOfId(userId: UserId, spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[User] =
    // Fails unless the id, the space and the flag test all match.
    users.one(s"No such user: $userId")(u => u.id == userId && u.spaceId == spaceId && enabled(flag)(u))

  /**
   * Same lookup with the user id in its own list. DummyImplicit gives it a different erased
   * signature from the overload above, which would otherwise clash.
   */
  def userOfId(userId: UserId)(spaceId: SpaceId, flag: FlagQuery, io: IOContext)(implicit d: DummyImplicit): Future[User] =
    userOfId(userId, spaceId, flag)(io)

  /** In any space. */
  def userOfId(userId: UserId, flag: FlagQuery)(implicit io: IOContext): Future[User] =
    // Checks the flag but not the space.
    users.one(s"No such user: $userId")(u => u.id == userId && enabled(flag)(u))

  /**
   * No space or flag test: disabled users are found too.
   */
  def optUserOfId(userId: UserId)(implicit io: IOContext): Future[Option[User]] = Future.successful(users.find(_.id == userId))

  /** Fails with NoSuchElementException when the space has no user of that login id. */
  def userOfUserId(userId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User] =
    // Matches the login id exactly, including case.
    users.one(s"No such user: $userId")(u => u.userId == userId && u.spaceId == spaceId)

  def allUsers(spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[List[User]] =
    Future.successful(users.filter(u => u.spaceId == spaceId && enabled(flag)(u)))

  def allUsersOfRole(spaceId: SpaceId, role: Role)(implicit io: IOContext): Future[List[User]] =
    // No flag test here: disabled users of that role are included.
    Future.successful(users.filter(u => u.spaceId == spaceId && u.role == role))

  def allUserIds(spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[List[UserId]] =
    Future.successful(users.filter(u => u.spaceId == spaceId && enabled(flag)(u)).map(_.id))

  /** The users who share a project with the given user. */
  def relatedUsers(userId: UserId)(implicit io: IOContext): Future[List[User]] = {
    // The given user is in the result whenever they belong to any project; with no memberships
    // both sets are empty and so is the result. Space is not checked.
    val projectIds = projectUserRepository.members.filter(_.user.id == userId).map(_.projectId).toSet
    val memberIds  = projectUserRepository.members.filter(m => projectIds(m.projectId)).map(_.user.id).toSet
    Future.successful(users.filter(u => memberIds(u.id)))
  }

  /** The users among ids that belong to the space. */
  def allUsersOfId(spaceId: SpaceId, ids: List[UserId])(implicit io: IOContext): Future[List[User]] =
    // Ids outside the space, or unknown, are dropped; order follows the table, not ids.
    Future.successful(users.filter(u => u.spaceId == spaceId && ids.contains(u.id)))

  def allUsersOfGroup(groupId: GroupId)(implicit io: IOContext): Future[List[User]] = {
    // An unknown group gives an empty list; the result keeps the group's member order and skips
    // ids with no user row.
    val ids = groupRepository.groups.find(_.id == groupId).toList.flatMap(_.members.map(_.userId))
    Future.successful(ids.flatMap(id => users.find(_.id == id)))
  }

  private def membersOf(projectId: ProjectId) = projectUserRepository.members.filter(_.projectId == projectId)

  def allUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[User]] = {
    val ids = membersOf(projectId).map(_.user.id).toSet
    Future.successful(users.filter(u => ids(u.id)))
  }

  def allProjectAdministratorsOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[User]] = {
    // Only members flagged administrator of that project.
    val ids = membersOf(projectId).filter(_.administrator).map(_.user.id).toSet
    Future.successful(users.filter(u => ids(u.id)))
  }

  /**
   * Counts membership rows of the project, while allUsersOfProject returns the users found for
   * those ids.
   */
  def countUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int] = Future.successful(membersOf(projectId).size)

  def countUsersOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int] =
    // Counts disabled users too.
    Future.successful(users.filter(_.spaceId == spaceId).size)

  /**
   * The given id is replaced by UserId(users.nextId()).
   */
  def add(user: User)(implicit io: IOContext): Future[User] = users.put(user.copy(id = UserId(users.nextId())))

  /** The link to an external account stays as NulabAccountRepository stored it. */
  def update(user: User)(implicit io: IOContext): Future[User] =
    // Example: a stored user linked to an account, updated with a copy whose nulabAccount is None,
    // keeps the stored link and role; a user not yet stored is put as given.
    users.put(users.find(_.id == user.id).fold(user)(old => user.copy(nulabAccount = old.nulabAccount, nulabAccountRole = old.nulabAccountRole)))

  /**
   * Removes only the user row; UserService.deleteUser clears the related rows first.
   */
  private[model] def remove(userId: UserId)(implicit io: IOContext): Future[Unit] = users.remove(_.id == userId)

  /** The issue's creator and assignee and the authors of its comments. */
  def allParticipantsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[User]] = {
    // get() is called on each call to fetch the issue repository; an unknown issue gives no
    // creator or assignee.
    val issue = issueRepository.get().issues.find(_.id == issueId).toList
    val ids   = issue.flatMap(i => i.createdUserId ++ i.assigneeId) ++ commentRepository.get().comments.filter(_.issueId == issueId).flatMap(_.createdUserId)
    // distinct keeps first occurrences: creator, assignee, then comment authors in table order;
    // ids with no user row are dropped.
    Future.successful(ids.distinct.flatMap(id => users.find(_.id == id)))
  }

  /** The user of the space linked to that external account. */
  def userOfNulabId(nulabId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User] =
    // Matches the linked account's id within the space; a user without a link never matches.
    users.one(s"No user of account $nulabId")(u => u.spaceId == spaceId && u.nulabAccount.exists(_.nulabId == nulabId))

  /** Gives every user of the space back the name, mail and icon of their original data. */
  def updateFromOriginalData(spaceId: SpaceId)(implicit io: IOContext): Future[Unit] = {
    // Users without original data are left as they are; each match is rewritten through
    // updateRelativeOriginalUserData, which also sets updated to now.
    for (user <- users.filter(_.spaceId == spaceId); data <- userOriginalDataRepository.data.find(_.userId == user.id))
      users.put(user.updateRelativeOriginalUserData(data.icon, data.mailAddress, data.name))
    Future.successful(())
  }
}
