/*
 * Builds a wiki summary by looking up the wiki's tags, then its creator, then its last updater,
 * each step starting only after the previous future completes; the list overload does this once
 * per wiki.
 */
package backlog.application.api.wiki

import javax.inject.{Inject, Singleton}

import backlog.domain.model.space.{User, UserRepository}
import backlog.domain.model.wiki.{Tag, TagRepository, Wiki}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class WikiSummaryJson(wiki: Wiki, tags: List[Tag], createdUser: Option[User], updatedUser: Option[User])

@Singleton
class WikiSummaryJsonFactory @Inject()(tagRepository: TagRepository, userRepository: UserRepository) {
  def create(wiki: Wiki)(implicit io: IOContext, ec: ExecutionContext): Future[WikiSummaryJson] = {
    for {
      tags <- tagRepository.allTagsOfWiki(wiki.id)
      // A missing user id skips the repository call and yields None.
      createdUser <- wiki.createdUserId.map { userRepository.optUserOfId(_) }.getOrElse(Future.successful(None))
      updatedUser <- wiki.updatedUserId.map { userRepository.optUserOfId(_) }.getOrElse(Future.successful(None))
    } yield WikiSummaryJson(wiki, tags, createdUser, updatedUser)
  }

  def create(list: List[Wiki])(implicit io: IOContext, ec: ExecutionContext): Future[List[WikiSummaryJson]] = {
    // Results keep the input order, and any single failed lookup fails the whole list.
    Future.sequence(list.map(create(_)))
  }
}
