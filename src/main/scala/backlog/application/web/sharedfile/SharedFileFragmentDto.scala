/*
 * Pairs a SharedFile with its author, fetched from the user repository only when an author id is
 * set, and formats its update time with a pattern taken from the user's messages. The list
 * overload applies the single-file create to each file.
 */
package backlog.application.web.sharedfile

import java.time.format.DateTimeFormatter

import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

import backlog.domain.model.UserContext
import backlog.domain.model.sharedfile.SharedFile
import backlog.domain.model.space.{UserRepository, User}
import backlog.support.IOContext

case class SharedFileFragmentDto(sharedFile: SharedFile, author: Option[User]) {
  val authorName = author.map { _.name }

  def updated(implicit userContext: UserContext): String = {
    // The pattern comes from the message key format.datetime.1, so the shown format depends on the
    // caller's messages.
    sharedFile.updated.format(DateTimeFormatter.ofPattern(userContext.messages("format.datetime.1")))
  }
}

@Singleton
class SharedFileFragmentDtoFactory @Inject() (userRepository: UserRepository) {

  def create(sharedFile: SharedFile)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[SharedFileFragmentDto] = {
    val author = sharedFile.authorId match {
      case Some(authorId) =>
        userRepository.optUserOfId(authorId)
      case None =>
        // Files with no author id skip the repository and get None as author.
        Future.successful(None)
    }

    author.map { SharedFileFragmentDto(sharedFile, _) }
  }

  def create(list: List[SharedFile])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[SharedFileFragmentDto]] ={
    // Input order is kept, and if any lookup fails the combined future fails.
    Future.sequence(list.map { create })
  }
}
