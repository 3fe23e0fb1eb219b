/*
 * Pairs a user's recent-wiki record with the JSON form of the wiki it refers to. The factory looks
 * up that wiki by the current space's id and the record's wiki id, builds its JSON, and wraps
 * both. The list variant runs the single-record variant for each element.
 */
package backlog.application.api.wiki

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.wiki.{ UserRecentWiki, WikiRepository }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class UserRecentWikiJson(userRecentWiki: UserRecentWiki, wiki: WikiJson)

@Singleton
class UserRecentWikiJsonFactory @Inject()(wikiJsonFactory: WikiJsonFactory, wikiRepository: WikiRepository) {

  def create(recent: UserRecentWiki)(implicit ctx: UserContext,
                                     io: IOContext,
                                     ec: ExecutionContext): Future[UserRecentWikiJson] =
    for {
      wiki <- wikiRepository.wikiOfSpaceIdAndId(ctx.space.id, recent.wikiId)
      wikiJson <- wikiJsonFactory.create(wiki)
    } yield UserRecentWikiJson(recent, wikiJson)

  def create(list: List[UserRecentWiki])(implicit ctx: UserContext,
                                         io: IOContext,
                                         ec: ExecutionContext): Future[List[UserRecentWikiJson]] =
    // Calls create for every record up front; Future.sequence keeps list order and fails if any
    // element fails.
    Future.sequence(list.map { create })

}
