/*
 * Assembles the data for a page that edits one group of the current space. The factory chains a
 * header lookup, a group lookup, a user lookup and an all-groups lookup through a Future
 * for-comprehension, each scoped to the context's space. It then packs the results into the page
 * contents with empty error and flash DTOs.
 */
package backlog.application.web.space

import javax.inject.Inject
import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.group.{Group, GroupId, GroupRepository}
import backlog.domain.model.space.{User, UserRepository}
import backlog.support.{FlagQuery, IOContext}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Error and flash DTOs default to empty instances, so only callers that pass them show messages.
 */
case class EditGroupContents(headerDto: HeaderDto, errorDto: ErrorDto = ErrorDto(), flashMessageDto: FlashMessageDto = FlashMessageDto(),
    group: Group, allUsers: List[User], allGroups: List[Group])
    extends PageContents with Header with Errors with FlashMessages with SpaceActionTracking {

  override val pageCssName: Option[String] = Some("Settings")
}

class EditGroupContentsFactory @Inject() (headerDtoFactory: HeaderDtoFactory, groupRepository: GroupRepository, userRepository: UserRepository) {

  /**
   * Each lookup starts only after the previous one completes, and any failed Future fails the
   * whole result.
   */
  def create(groupId: GroupId)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[EditGroupContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      // Without a defined id, a new, empty group owned by the current user is edited
      group <- if (groupId.isDefined) groupRepository.groupOfId(ctx.space.id, groupId)
               else Future successful Group.create(ctx.space.id, None, "", Nil, Some(ctx.user.id))
      allUsers <- userRepository.allUsers(ctx.space.id, FlagQuery.True)
      allGroups <- groupRepository.allGroups(ctx.space.id)
    } yield EditGroupContents(headerDto, group = group, allUsers = allUsers, allGroups = allGroups)
  }
}
