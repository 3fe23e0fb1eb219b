/*
 * Admin-only group management for the current space: listing groups, reordering them, viewing an
 * edit page, and adding, updating, removing a member from, or deleting a group. Every method wraps
 * its work in userPrivilegeService.hasRole(Seq(Admin)). Reads use a read-only IO context,
 * reordering and group updates run inside futureLocalTx, and add, member removal and delete take a
 * context from ioContextProvider.get. Where new input arrives, groupValidator checks it first, and
 * a Left of errors becomes a failed Future carrying ValidationException.
 */
package backlog.application.web.space

import javax.inject.Inject
import javax.inject.Singleton
import scala.concurrent.Future
import backlog.application.UserPrivilegeService
import backlog.application.api.group.AddGroupCommand
import backlog.application.api.group.GroupJson
import backlog.application.api.group.GroupJsonFactory
import backlog.application.api.group.UpdateGroupDisplayOrderCommand
import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationException
import backlog.domain.model.group.GroupId
import backlog.domain.model.group.GroupMemberRepository
import backlog.domain.model.group.GroupRepository
import backlog.domain.model.group.GroupService
import backlog.domain.model.group.GroupValidator
import backlog.domain.model.space.Role.Admin
import backlog.domain.model.space.UserId
import backlog.support.Contexts
import backlog.support.IOContext
import backlog.support.IOContextProvider

@Singleton
class GroupApplicationService @Inject() (
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  groupService: GroupService,
  groupRepository: GroupRepository,
  groupMemberRepository: GroupMemberRepository,
  groupValidator: GroupValidator,
  viewGroupsContentsFactory: ViewGroupsContentsFactory,
  editGroupContentsFactory: EditGroupContentsFactory,
  groupJsonFactory: GroupJsonFactory) {
  import contexts.appOperations

  def allGroups()(implicit ctx: UserContext): Future[ViewGroupsContents] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      val io = ioContextProvider.readOnly
      viewGroupsContentsFactory.create()(ctx, io, appOperations)
    }

  def updateGroupDisplayOrder(command: UpdateGroupDisplayOrderCommand)(implicit ctx: UserContext): Future[Unit] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      // The repository call receives the transaction's IO context implicitly, so the reorder runs
      // within that single futureLocalTx block.
      ioContextProvider.futureLocalTx { implicit io: IOContext =>
        groupRepository.updateGroupDisplayOrder(ctx.space.id, command.groupIds)
      }
    }

  def viewEditGroup(groupId: GroupId)(implicit ctx: UserContext): Future[EditGroupContents] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      val io = ioContextProvider.readOnly
      editGroupContentsFactory.create(groupId)(ctx, io, appOperations)
    }

  /**
   * Validation comes before persistence: on Left, groupRepository.add is never called and the
   * Future fails with the collected errors.
   */
  def addGroup(command: AddGroupCommand)(implicit ctx: UserContext): Future[GroupJson] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      val io = ioContextProvider.get
      for {
        group <- groupValidator.validate(
          ctx.space
            .addGroup(
              groupId = None,
              name = command.name,
              memberIds = command.members,
              createdBy = Some(ctx.user.id)))(io, appOperations).flatMap {
          case Right(a)     => groupRepository.add(a)(io)
          case Left(errors) => Future.failed(ValidationException(errors))
        }
        // The JSON is built from the group returned by groupRepository.add, not from the validated
        // input, so it reflects whatever the repository returns.
        json <- groupJsonFactory.create(group)(io, appOperations)
      } yield json
    }

  def updateGroup(groupId: GroupId, command: UpdateGroupCommand)(implicit ctx: UserContext): Future[GroupJson] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      ioContextProvider.futureLocalTx { implicit io: IOContext =>
        for {
          group <- groupRepository.groupOfId(ctx.space.id, groupId)
          // Members are added first and the name is changed second, then the combined result is
          // validated once. Both changes record the current user's id.
          updated <- groupValidator.validate(
            group
              .addMembers(command.addingMembers, Some(ctx.user.id))
              .updateName(command.name, ctx.user.id)).flatMap {
            // groupService.updateGroup runs only for a Right result, inside the same transaction
            // as the earlier lookup.
            case Right(a)     => groupService.updateGroup(a)
            case Left(errors) => Future.failed(ValidationException(errors))
          }
          json <- groupJsonFactory.create(updated)
        } yield json
      }
    }

  def removeMember(groupId: GroupId, userId: UserId)(implicit ctx: UserContext): Future[GroupJson] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      val io = ioContextProvider.get
      for {
        group <- groupRepository.groupOfId(ctx.space.id, groupId)(io)
        updated <- {
          // filterNot drops every member whose userId matches. If the user is not a member, the
          // group passes to updateGroup unchanged. This path never calls groupValidator.
          val r = group.copy(members = group.members.filterNot(_.userId == userId))
          groupService.updateGroup(r)(io, appOperations)
        }
        json <- groupJsonFactory.create(updated)(io, appOperations)
      } yield json
    }

  def deleteGroup(groupId: GroupId)(implicit ctx: UserContext): Future[Unit] =
    userPrivilegeService.hasRole(Seq(Admin)) {
      val io = ioContextProvider.get
      for {
        // The group is loaded first so that deleteGroup receives the whole group. If the lookup
        // fails, the for-comprehension stops before any deletion.
        group <- groupRepository.groupOfId(ctx.space.id, groupId)(io)
        _ <- groupService.deleteGroup(group)(io, appOperations)
      } yield ()
    }

}
