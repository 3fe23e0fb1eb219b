/*
 * User groups of a space, with their members stored inside each group and the group's id copied
 * into every member. Group builds changed copies, and GroupRepository gives a group its id when it
 * is added and lists a space's groups by display order, then by id. Stored groups are changed
 * through GroupService, which re-stamps each member with the group's id before storing.
 * GroupValidator checks the name and that every member is a user of the same space.
 */
package backlog.domain.model.group

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.domain.model.space.{ SpaceId, UserId, UserRepository }
import backlog.support.{ IOContext, OffsetPagination, Table }

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Group.create uses 0, and GroupRepository.add replaces it with the next id of the table.
 */
case class GroupId(value: Int) {
  override def toString: String = value.toString

  /** False until the repository assigns the id. */
  def isDefined: Boolean = value > 0
}

case class GroupMember(groupId: GroupId, userId: UserId)

case class Group(
    id: GroupId,
    spaceId: SpaceId,
    nulabAppsGroupKey: Option[String],
    name: String,
    members: List[GroupMember],
    createdUserId: Option[UserId],
    updatedUserId: Option[UserId],
    displayOrder: Int = Int.MaxValue
) {
  /**
   * Removes duplicate users and stamps each member with this group's id, which is 0 on a group
   * that has not been added yet.
   */
  private def membersOf(userIds: List[UserId]) = userIds.distinct.map(GroupMember(id, _))

  /** None leaves a field unchanged; members replace the member list. */
  def update(name: Option[String], members: Option[List[UserId]], by: Option[UserId]): Group =
    // members = Some(Nil) removes every member, while None keeps them all.
    copy(name = name.getOrElse(this.name), members = members.map(membersOf).getOrElse(this.members), updatedUserId = by)

  /** Adds the users that are not yet members. */
  def addMembers(userIds: List[UserId], by: Option[UserId]): Group =
    // With member u1, adding List(u1, u2, u2) appends u2 once and leaves the existing order
    // unchanged.
    copy(members = members ++ membersOf(userIds.filterNot(id => members.exists(_.userId == id))), updatedUserId = by)

  def updateName(name: String, by: UserId): Group = copy(name = name, updatedUserId = Some(by))

  /** Keeps only the members among userIds. */
  def filterMembers(userIds: List[UserId]): Group = copy(members = members.filter(m => userIds.contains(m.userId)))
}

object Group {
  def create(spaceId: SpaceId, nulabAppsGroupKey: Option[String], name: String, members: List[UserId], by: Option[UserId]): Group =
    // The creating user is recorded as both creator and updater, and displayOrder keeps its
    // Int.MaxValue default, so a new group sorts after groups that have been given an order.
    Group(GroupId(0), spaceId, nulabAppsGroupKey, name, members.distinct.map(GroupMember(GroupId(0), _)), by, by)
}

@Singleton
class GroupRepository {
  private[model] val groups = new Table[GroupId, Group](_.id)

  /**
   * Groups with equal displayOrder, such as several with the default, fall back to id order.
   */
  private def ofSpace(spaceId: SpaceId) = groups.filter(_.spaceId == spaceId).sortBy(g => (g.displayOrder, g.id.value))

  def groupOfId(spaceId: SpaceId, groupId: GroupId)(implicit io: IOContext): Future[Group] =
    // A group of another space counts as absent.
    groups.one(s"No such group: $groupId")(g => g.id == groupId && g.spaceId == spaceId)

  /** The space's groups in display order. */
  def allGroups(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]] = Future.successful(ofSpace(spaceId))

  def allGroupsOfSpace(spaceId: SpaceId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Group]] =
    // The page is taken from the already sorted list, so offsets follow display order.
    Future.successful(pagination.page(ofSpace(spaceId)))

  def allGroupsWithoutMembers(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]] =
    // Returns copies with the members removed; the stored groups keep their members.
    Future.successful(ofSpace(spaceId).map(_.copy(members = Nil)))

  /** Stores the group under a new id. */
  def add(group: Group)(implicit io: IOContext): Future[Group] = {
    val id = GroupId(groups.nextId())
    // Members get the new id too, because Group.create stamped them with 0.
    groups.put(group.copy(id = id, members = group.members.map(_.copy(groupId = id))))
  }

  /**
   * Private to the package; GroupService.updateGroup is the way to store changes from outside.
   */
  private[group] def update(group: Group)(implicit io: IOContext): Future[Group] = groups.put(group)

  /** A group's position in the list becomes its display order, within the space. */
  def updateGroupDisplayOrder(spaceId: SpaceId, groupIds: List[GroupId])(implicit io: IOContext): Future[Unit] = {
    // Positions start at 0: List(g3, g1) gives g3 order 0 and g1 order 1. Ids that are unknown or
    // belong to another space are skipped, and groups left out of the list keep their old order.
    groupIds.zipWithIndex.foreach {
      case (id, order) => groups.find(g => g.id == id && g.spaceId == spaceId).foreach(g => groups.put(g.copy(displayOrder = order)))
    }
    Future.successful(())
  }

  /** The group of the space that stands for that group of the external organisation. */
  def groupOfNulabAppsGroupKeyOpt(spaceId: SpaceId, key: String)(implicit io: IOContext): Future[Option[Group]] =
    // Matches only a group of this space with exactly this key; a group with no key never matches.
    Future.successful(groups.find(g => g.spaceId == spaceId && g.nulabAppsGroupKey.contains(key)))
}

@Singleton
class GroupMemberRepository @Inject() (groupRepository: GroupRepository) {
  def allGroupMembersOfUser(userId: UserId)(implicit io: IOContext): Future[List[GroupMember]] =
    // Searches the groups of every space, not one.
    Future.successful(groupRepository.groups.all.flatMap(_.members.filter(_.userId == userId)))
  /** In the group's member order. */
  def allGroupMembersOfGroup(groupId: GroupId)(implicit io: IOContext): Future[List[GroupMember]] =
    // An unknown group id gives an empty list rather than an error.
    Future.successful(groupRepository.groups.find(_.id == groupId).toList.flatMap(_.members))
}

@Singleton
class GroupService @Inject() (groupRepository: GroupRepository) {

  /** Stores the group with its members. */
  def updateGroup(group: Group)(implicit io: IOContext, ec: ExecutionContext): Future[Group] =
    // Re-stamps every member with the group's id so that members built with another id agree with
    // the group they are stored in.
    groupRepository.update(group.copy(members = group.members.map(_.copy(groupId = group.id))))

  def deleteGroup(group: Group)(implicit io: IOContext, ec: ExecutionContext): Future[Unit] =
    // Removes by id alone, whatever the space of the given group.
    groupRepository.groups.remove(_.id == group.id)
}

/** A group needs a name unique in its space, and members of its space. */
@Singleton
class GroupValidator @Inject() (groupRepository: GroupRepository, userRepository: UserRepository) extends Validator[Group] {
  val NameMaxLength = 255

  override def test(a: Group)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    // Both checks run, so a bad name and a bad member are reported together. The name checks
    // follow the same order as for custom fields. A group with no members passes the member check,
    // and a member fails it when no user with that id exists in the group's space.
    groupRepository.allGroups(a.spaceId).map { groups =>
      List(
        if (a.name.trim.isEmpty) Some(ValidationError("name", "err.required.name"))
        else if (a.name.length > NameMaxLength) Some(ValidationError("name", "err.stringlength.name", Seq(1, NameMaxLength)))
        else if (groups.exists(g => g.name == a.name && g.id != a.id)) Some(ValidationError("name", "err.duplicate.groupName"))
        else None,
        if (a.members.forall(m => userRepository.users.find(u => u.id == m.userId && u.spaceId == a.spaceId).isDefined)) None
        else Some(ValidationError("members", "err.invalid.members"))
      ).flatten
    }
}
