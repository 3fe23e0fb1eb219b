/*
 * Builds GroupJson views by looking up a group's member users and its optional creator and updater
 * through UserRepository. The list overload runs the single-group build for each group and gathers
 * the results in input order.
 */
package backlog.application.api.group

import backlog.domain.model.group.Group
import backlog.domain.model.space.{ User, UserRepository }
import backlog.support.IOContext

import javax.inject.{ Inject, Singleton }
import scala.concurrent.{ ExecutionContext, Future }

case class GroupJson(
    group: Group,
    members: List[User],
    createdUser: Option[User],
    updatedUser: Option[User]
)

@Singleton
class GroupJsonFactory @Inject()(userRepository: UserRepository) {

  def create(group: Group)(implicit io: IOContext, ec: ExecutionContext): Future[GroupJson] =
    for {
      members     <- userRepository.allUsersOfGroup(group.id)
      // A missing creator id yields None without querying the repository; the updater lookup below
      // works the same way.
      createdUser <- group.createdUserId.map(userRepository.optUserOfId).getOrElse(Future.successful(None))
      updatedUser <- group.updatedUserId.map(userRepository.optUserOfId).getOrElse(Future.successful(None))
    } yield {
      GroupJson(
        group = group,
        members = members,
        createdUser = createdUser,
        updatedUser = updatedUser
      )
    }

  def create(list: List[Group])(implicit io: IOContext, ec: ExecutionContext): Future[List[GroupJson]] = {
    // The combined Future fails if any one group's build fails.
    Future.sequence(list.map(create))
  }
}
