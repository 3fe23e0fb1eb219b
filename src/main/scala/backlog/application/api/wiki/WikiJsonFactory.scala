/*
 * Builds WikiJson values by loading a wiki's attachments, shared files and stars from
 * repositories, converting each batch through its own factory, and resolving the creating and
 * updating users; the list variant applies this to every wiki.
 */
package backlog.application.api.wiki

import backlog.application.api.sharedfile.SharedFileJsonFactory
import backlog.application.api.star.StarJsonFactory
import backlog.domain.model.UserContext
import backlog.domain.model.sharedfile.SharedFileRepository
import backlog.domain.model.space.UserRepository
import backlog.domain.model.star.StarRepository
import backlog.domain.model.wiki.{TagRepository, Wiki, WikiAttachmentRepository}
import backlog.support.IOContext
import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class WikiJsonFactory @Inject()(
  tagRepository: TagRepository,
  wikiAttachmentJsonFactory: WikiAttachmentJsonFactory,
  sharedFileJsonFactory: SharedFileJsonFactory,
  starJsonFactory: StarJsonFactory,
  userRepository: UserRepository,
  wikiAttachmentRepository: WikiAttachmentRepository,
  sharedFileRepository: SharedFileRepository,
  starRepository: StarRepository
) {

  def create(wiki: Wiki)(implicit ctx: UserContext,
                         io: IOContext,
                         ec: ExecutionContext): Future[WikiJson] = {
    // Each step is chained through flatMap, so each query starts only after the previous future
    // completes, and a failure in any step fails the result and skips later steps.
    for {
      tags           <- tagRepository.allTagsOfWiki(wiki.id)
      attachments    <- wikiAttachmentRepository.allAttachmentOfWiki(wiki.id)
      attachmentJsons <- wikiAttachmentJsonFactory.create(attachments)
      sharedFiles    <- sharedFileRepository.allFilesOfWiki(wiki.id)
      sharedFileJsons <- sharedFileJsonFactory.create(sharedFiles)
      stars          <- starRepository.allStarOfWiki(ctx.baseUrl, wiki)
      starJsons       <- starJsonFactory.create(stars)
      // Without a creator id no lookup runs and an already completed None is used; with an id,
      // optUserOfId may still yield None.
      createdUser    ← wiki.createdUserId.map(userRepository.optUserOfId(_)).getOrElse(Future.successful(None))
      updatedUser    ← wiki.updatedUserId.map(userRepository.optUserOfId(_)).getOrElse(Future.successful(None))
    } yield
      WikiJson(wiki, attachmentJsons, sharedFileJsons, starJsons, createdUser, updatedUser)
  }

  def create(list: List[Wiki])(implicit ctx: UserContext,
                               io: IOContext,
                               ec: ExecutionContext): Future[List[WikiJson]] = {
    // Results keep the input order, an empty list yields an empty list, and one failed wiki fails
    // the whole future.
    Future.sequence(list.map(create))
  }

}
