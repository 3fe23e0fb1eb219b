/*
 * Pairs a wiki attachment with its optional creator and updater users, looked up by id in the user
 * repository; the list overload applies this to each attachment.
 */
package backlog.application.api.wiki

import javax.inject.Inject
import javax.inject.Singleton

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import backlog.domain.model.wiki._
import backlog.domain.model.space.User
import backlog.domain.model.space.UserRepository
import backlog.support.IOContext

case class WikiAttachmentJson(
    attachment: WikiAttachment,
    createdUser: Option[User],
    updatedUser: Option[User]
)

@Singleton
class WikiAttachmentJsonFactory @Inject()(
    userRepository: UserRepository
) {

  def create(attachment: WikiAttachment)(implicit io: IOContext, ec: ExecutionContext): Future[WikiAttachmentJson] = {
    for {
      // The updater lookup starts only after the creator's future completes; an absent id gives
      // None without a repository call.
      createdUser <- attachment.createdUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
      updatedUser <- attachment.updatedUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
    } yield WikiAttachmentJson(attachment, createdUser, updatedUser)
  }

  /**
   * Results keep input order; one failed lookup fails the whole future, and an empty list yields
   * an empty list.
   */
  def create(list: List[WikiAttachment])(implicit io: IOContext, ec: ExecutionContext): Future[List[WikiAttachmentJson]] = Future.sequence(list.map(create))

}
