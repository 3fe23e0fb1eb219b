/*
 * Handles attachment operations on issues: reading one attachment, deleting one and adding a
 * temporary upload. Reading and deleting are wrapped in userPrivilegeService membership checks,
 * and each method takes its IO context from ioContextProvider (read-only, a local transaction, or
 * the default).
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.support.{ Contexts, IOContextProvider }
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

import backlog.domain.model.UserContext
import backlog.domain.model.error.ResourceOverflowException
import backlog.domain.model.issue._
import backlog.domain.model.space.Role
import backlog.domain.model.temp._
import backlog.application.ProjectResource

/**
 * The application service for attachment.
 */
@Singleton
class AttachmentApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    attachmentService: AttachmentService,
    attachmentRepository: AttachmentRepository,
    commentRepository: CommentRepository,
    temporaryAttachmentRepository: TemporaryAttachmentRepository
) extends LazyLogging {
  import contexts.appOperations

  def attachmentsOfId(attachmentId: AttachmentId)(implicit ctx: UserContext): Future[ProjectResource[Attachment]] = {
    implicit val io = ioContextProvider.readOnly
    for {
      attachment <- attachmentRepository.attachmentOfId(attachmentId)
      // The attachment is loaded first because the membership check needs its own issueId. Its
      // result comes back wrapped as a ProjectResource.
      result <- userPrivilegeService.isMemberOfIssueId(attachment.issueId) { (_, _) => Future.successful(attachment) }
    } yield result
  }

  def deleteAttachment(issueId: IssueId, attachmentId: AttachmentId)(implicit ctx: UserContext): Future[Issue] = {
    // Only Admin or Developer members of the issue may delete.
    userPrivilegeService.isMemberOfIssueId(issueId, roles = Seq(Role.Admin, Role.Developer)) { (_, issue) =>
      ioContextProvider.futureLocalTx { implicit s =>
        for {
          // Looking the attachment up by issue.id as well rejects an attachment that belongs to
          // another issue.
          attachment <- attachmentRepository.attachmentOfId(issue.id, attachmentId)
          _ <- attachmentService.deleteAttachments(issue, List(attachment), ctx.licence)
          // This runs in the same transaction session s as the deletion, so a removal comment is
          // recorded against the issue.
          _ <- commentRepository.add(Comment.removedAttachmentComment(issue, attachment, Some(ctx.user)))
        } yield issue
      }
    }.map(_.data)
  }

  def addTemporaryAttachment(filename: String, size: Long, content: Array[Byte])(implicit ctx: UserContext): Future[TemporaryAttachment] = {
    implicit val io = ioContextProvider.get
    temporaryAttachmentRepository.countOfCreatedUserId(ctx.user.id).flatMap { count =>
      val limit = ctx.configuration.temporaryAttachmentMaxNum
      // The count is compared before storing. With limit 10, a user with 9 stored uploads can add
      // a tenth, and the next one fails.
      if (count >= limit) {
        Future.failed(new ResourceOverflowException(s"You can upload to ${limit} attachments."))
      } else {
        val attachment = TemporaryAttachment.create(filename, size.toInt, Some(content), ctx.user.id)
        temporaryAttachmentRepository.store(attachment)
      }
    }
  }

}
