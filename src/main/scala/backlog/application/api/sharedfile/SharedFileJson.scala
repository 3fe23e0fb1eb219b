/*
 * Pairs a shared file with the users who created and last updated it, fetched asynchronously from
 * the user repository; the list form builds each file this way and keeps the input order.
 */
package backlog.application.api.sharedfile

import javax.inject.{Inject, Singleton}

import backlog.domain.model.sharedfile.SharedFile
import backlog.domain.model.space.{User, UserRepository}
import backlog.domain.model.UserContext
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class SharedFileJson(
  sharedFile: SharedFile,
  createdUser: Option[User],
  updatedUser: Option[User])

@Singleton
class SharedFileJsonFactory @Inject() (
    userRepository: UserRepository) {
  def create(sharedFile: SharedFile)(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[SharedFileJson] = {
    for {
      // A missing user id skips the lookup and gives None, and the updater lookup starts only
      // after this one completes.
      createdUser <- sharedFile.createdUserId.map(userRepository.optUserOfId(_)).getOrElse(Future.successful(None))
      updatedUser <- sharedFile.updatedUserId.map(userRepository.optUserOfId(_)).getOrElse(Future.successful(None))
    } yield SharedFileJson(
      sharedFile = sharedFile,
      createdUser = createdUser, updatedUser = updatedUser)
  }

  def create(list: List[SharedFile])(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[List[SharedFileJson]] = {
    // If any single lookup fails, the whole returned Future fails.
    Future.sequence(list.map { sharedFile =>
      create(sharedFile)
    })
  }
}
