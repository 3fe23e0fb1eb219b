/*
 * Pairs a wiki history entry with its optional creator user, looked up by id in the user
 * repository; the list overload applies this to each entry.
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

case class WikiHistoryJson(
    wikiHistory: WikiHistory,
    createdUser: Option[User]
)

@Singleton
class WikiHistoryJsonFactory @Inject()(
    userRepository: UserRepository
) {

  def create(history: WikiHistory)(implicit io: IOContext, ec: ExecutionContext): Future[WikiHistoryJson] = {
    for {
      // An absent creator id gives None without querying the repository.
      createdUser <- history.createdUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
    } yield WikiHistoryJson(history, createdUser)
  }

  /**
   * Results keep input order; any failed lookup fails the whole list.
   */
  def create(list: List[WikiHistory])(implicit io: IOContext, ec: ExecutionContext): Future[List[WikiHistoryJson]] = Future.sequence(list.map(create))

}
