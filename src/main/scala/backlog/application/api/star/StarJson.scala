/*
 * Pairs a star with its presenter user, fetched asynchronously from the user repository; the list
 * overload maps the single-star method over each star.
 */
package backlog.application.api.star

import backlog.domain.model.UserContext
import backlog.domain.model.space.{ User, UserRepository }
import backlog.domain.model.star.Star
import backlog.support.IOContext
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

case class StarJson(
  star: Star,
  presenter: Option[User]
)

@Singleton
class StarJsonFactory @Inject() (userRepository: UserRepository) {

  def create(star: Star)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[StarJson] =
    for {
      // A star with no presenter id yields None without querying the repository.
      presenter <- star.presenterId.map(userRepository.optUserOfId).getOrElse(Future.successful(None))
    } yield StarJson(star, presenter)

  def create(list: List[Star])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[StarJson]] =
    // Fails if any lookup fails; results keep the input order, and an empty list gives an empty
    // list.
    Future.sequence(list.map(create))
}
