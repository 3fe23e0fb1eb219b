/*
 * Exposes group operations for the caller's space: fetching one group or a page of groups, and
 * adding, updating and deleting a group. Each method runs its body inside
 * userPrivilegeService.hasRole with only the Admin role. Reads use the read-only IO context, adds
 * and updates run in a local transaction from futureLocalTx, and deletion uses
 * ioContextProvider.get. Results are turned into GroupJson by groupJsonFactory, and a validation
 * failure becomes a failed Future carrying ValidationException.
 */
package backlog.application.api.group

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationException
import backlog.domain.model.group._
import backlog.domain.model.space.{ Role, UserRepository }
import backlog.support.{ Contexts, IOContextProvider, OffsetPagination }

import scala.concurrent.Future

@Singleton
class GroupApplicationService @Inject() (contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    groupService: GroupService,
    userRepository: UserRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    groupValidator: GroupValidator,
    groupJsonFactory: GroupJsonFactory) {

  import contexts.appOperations

  def groupOfId(groupId: GroupId)(implicit ctx: UserContext): Future[GroupJson] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly
      // The lookup is keyed by the caller's space id as well as the group id.
      groupRepository.groupOfId(ctx.space.id, groupId)(io) flatMap { group =>
        groupJsonFactory.create(group)
      }
    }
  }

  def allGroups(pagination: OffsetPagination)(implicit ctx: UserContext): Future[List[GroupJson]] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly
      groupRepository.allGroupsOfSpace(ctx.space.id, pagination)(io) flatMap { list =>
        groupJsonFactory.create(list)
      }
    }
  }

  def addGroup(command: AddGroupCommand)(implicit ctx: UserContext): Future[GroupJson] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      // Validation, insert and JSON building share one transaction; on a Left the
      // for-comprehension stops at the failed Future, so nothing after it runs.
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          // The new group gets None as its id and the current user's id as the last argument.
          group <- groupValidator.validate(ctx.space.addGroup(None, command.name, command.members, Some(ctx.user.id))) flatMap {
            case Right(it) => groupRepository.add(it)
            case Left(it)  => Future.failed(new ValidationException(it))
          }
          json <- groupJsonFactory.create(group)
        } yield json
      }
    }
  }

  def updateGroup(groupId: GroupId, command: UpdateGroupCommand)(implicit ctx: UserContext): Future[GroupJson] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          group <- groupRepository.groupOfId(ctx.space.id, groupId)
          // The update is handed to groupService rather than written through the repository.
          updated <- groupValidator.validate(group.update(command.name, command.members, Some(ctx.user.id))) flatMap {
            case Right(it) => groupService.updateGroup(it)
            case Left(it)  => Future.failed(new ValidationException(it))
          }
          json <- groupJsonFactory.create(updated)
        } yield json
      }
    }
  }

  def deleteGroup(groupId: GroupId)(implicit ctx: UserContext): Future[Unit] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      // The fetch and the delete run in sequence, so deleteGroup only starts once the group has
      // been loaded.
      implicit val io = ioContextProvider.get
      for {
        group <- groupRepository.groupOfId(ctx.space.id, groupId)(io)
        _ <- groupService.deleteGroup(group)
      } yield ()
    }
  }
}
