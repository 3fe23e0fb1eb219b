/*
 * Mirrors a group from a Nulab account space onto the current Backlog space, matching the two by
 * the group's key. `update` fetches the remote space, finds the group, maps each remote member to
 * a local user by Nulab id, then creates or overwrites the local group. `delete` removes the local
 * group with that key if one exists. Both run inside `futureLocalTx` with the app operations from
 * `contexts` in implicit scope.
 */
package backlog.application.web.nulabaccount

import javax.inject.{Inject, Singleton}

import backlog.domain.model.group.{Group, GroupMemberRepository, GroupRepository, GroupService}
import backlog.domain.model.nulabaccount.{NulabAccountAPIClient, NulabAccountSpace, NulabAccountSpaceGroup}
import backlog.domain.model.nulabapps.NulabAppsSpaceRepository
import backlog.domain.model.space.{User, UserRepository}
import backlog.domain.model.SpaceContext
import backlog.support.{Contexts, FlagQuery, IOContextProvider}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future
import scalaz.Scalaz._

/**
 * Sync Nulab account group with backlog group.
 */
@Singleton
class NulabAccountGroupService @Inject()(contexts: Contexts,
    ioContextProvider: IOContextProvider,
    nulabAccountAPIClient: NulabAccountAPIClient,
    userRepository: UserRepository,
    groupService: GroupService,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    nulabAppsSpaceRepository: NulabAppsSpaceRepository) extends LazyLogging {

  /**
   * Update backlog space's group(like sync)
   *
   * @param spaceKey space key
   * @param groupKey group key to identify
   * @return future group
   */
  def update(spaceKey: String, groupKey: String)(implicit ctx: SpaceContext): Future[Group] = {
    implicit val appOperations = contexts.appOperations
    ioContextProvider.futureLocalTx { implicit ioContext =>
      for {
        naSpace: NulabAccountSpace <- nulabAccountAPIClient.getSpace(spaceKey)
        // A missing group key throws here, so the for-comprehension stops before any user lookup
        // or write.
        naGroup: NulabAccountSpaceGroup = naSpace.groups.find(_.key == groupKey).getOrElse(throw new IllegalArgumentException("no group"))
        allUsers: List[User] <- userRepository.allUsers(ctx.space.id, FlagQuery.True)
        naMembers: List[User] = naGroup.members.map { nm =>
          // Each remote member must match a local user whose Nulab account has the same Nulab id;
          // one unmatched member raises an error and nothing is saved.
          allUsers.find(_.nulabAccount.exists(_.nulabId == nm.nulabId)) | sys.error("user not found")
        }
        groupOpt <- groupRepository.groupOfNulabAppsGroupKeyOpt(ctx.space.id, naGroup.key)
        // A new group is stored with the remote key so later key lookups find it; an existing one
        // has its name and whole member list replaced.
        group <- groupOpt match {
          case None =>
            val newGroup = ctx.space.addGroup(Some(naGroup.key), naGroup.name, naMembers.map(_.id), None)
            groupRepository.add(newGroup)
          case Some(group) =>
            val newGroup = group.update(naGroup.name.some, naMembers.map(_.id).some, None)
            groupService.updateGroup(newGroup)
        }
      } yield {
        group
      }
    }
  }

  def delete(spaceKey: String, groupKey: String)(implicit ctx: SpaceContext): Future[Unit] = {
    implicit val appOperations = contexts.appOperations
    ioContextProvider.futureLocalTx { implicit ioContext =>
      for {
        groupOpt <- groupRepository.groupOfNulabAppsGroupKeyOpt(ctx.space.id, groupKey)
        // With no local group for the key this completes with unit, so deleting an unknown key
        // does nothing.
        _ <- groupOpt.map(group => groupService.deleteGroup(group)) | Future.successful(())
      } yield {
        ()
      }
    }
  }

}
