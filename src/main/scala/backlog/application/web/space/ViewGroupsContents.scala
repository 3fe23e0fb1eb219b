/*
 * Builds the contents of the space group-listing page: the factory fetches the header and the
 * space's groups (without members) and wraps them with empty default error and flash-message data.
 */
package backlog.application.web.space

import javax.inject.Inject

import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.group.{Group, GroupRepository}
import backlog.application.web.tracking.SpaceActionTracking
import backlog.support.IOContext
import scala.concurrent.{ExecutionContext, Future}

case class ViewGroupsContents(headerDto: HeaderDto, errorDto: ErrorDto = ErrorDto(),
                              flashMessageDto: FlashMessageDto = FlashMessageDto(),
                              groups: List[Group]) extends PageContents
                                                           with Header with Errors with FlashMessages with SpaceActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

class ViewGroupsContentsFactory @Inject()(headerDtoFactory: HeaderDtoFactory,
                                          groupRepository: GroupRepository) {
  /**
   * The for-comprehension chains the futures, so the group query starts only after the header
   * future completes, and a failure in either fails the returned future.
   */
  def create()(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewGroupsContents] = {
    for {
      headerDto <- headerDtoFactory.create()
      groups <- groupRepository.allGroupsWithoutMembers(ctx.space.id)
    } yield ViewGroupsContents(headerDto, groups = groups)
  }
}
