/*
 * Stores uploaded files as temporary attachments under a per-user count limit and deletes those
 * past a configured age. Both methods take an IO context and the app-operations execution context
 * as implicits before any repository call, so every query and future step runs with them. add
 * counts the user's attachments first and stores only when under the limit; cleanup asks the
 * repository for ids matching a cutoff time and removes each one.
 */
package backlog.application.api.temp

import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.ResourceOverflowException
import backlog.domain.model.temp.{TemporaryAttachment, TemporaryAttachmentRepository}
import backlog.domain.model.time.Now
import backlog.support.{Contexts, IOContextProvider}
import com.typesafe.scalalogging.LazyLogging
import javax.inject.{Inject, Singleton}

import scala.concurrent.Future

@Singleton
class TemporaryAttachmentApplicationService @Inject()(contexts: Contexts,
                                                      ioContextProvider: IOContextProvider,
                                                      configuration: BacklogConfiguration,
                                                      temporaryAttachmentRepository: TemporaryAttachmentRepository) extends LazyLogging {

  /**
   * Fails with ResourceOverflowException once the user's stored count reaches
   * temporaryAttachmentMaxNum; otherwise stores the attachment with its content and the creator's
   * id.
   */
  def add(filename: String, size: Long, content: Array[Byte])(implicit ctx: UserContext): Future[TemporaryAttachment] = {
    implicit val io = ioContextProvider.get()
    implicit val executionContext = contexts.appOperations
    // check temporary attachment limit
    temporaryAttachmentRepository.countOfCreatedUserId(ctx.user.id).flatMap{ count =>
      val limit = configuration.temporaryAttachmentMaxNum
      // A count equal to the limit is already full: with a limit of 10, a count of 9 stores the
      // tenth and a count of 10 fails.
      if(count >= limit) {
        Future.failed(new ResourceOverflowException(s"You can upload to $limit attachments."))
      } else {
        // The Long size is narrowed with toInt to fit the attachment, and the creator id comes
        // from the caller's context.
        val attachment = TemporaryAttachment.create(filename, size.toInt, Some(content), ctx.user.id)
        temporaryAttachmentRepository.store(attachment)
      }
    }
  }


  def cleanup(): Future[Unit] = {
    implicit val io = ioContextProvider.get()
    implicit val executionContext = contexts.appOperations
    val expiredMinutes = configuration.temporaryAttachmentExpiredMinutes
    // The cutoff is now minus the configured minutes, so 60 minutes at 12:00 gives 11:00.
    val expiredTime = Now.zonedDateTime.minusMinutes(expiredMinutes)
    logger.info(s"Temporary attachment expired time：${expiredTime.toLocalDateTime}")
    for {
      ids <- temporaryAttachmentRepository.attachmentIdsOfCreated(expiredTime)
      _ = logger.info(s"Delete temporary attachment list:$ids")
      // Removals run concurrently and the result fails if any removal fails; an empty id list
      // completes at once.
      _ <- Future.sequence(ids.map { id =>
        temporaryAttachmentRepository.remove(id)
      })
    } yield ()
  }

}
