/*
 * Serves issue attachment lookups, listings, downloads and deletion for the calling user,
 * returning each result as a ProjectResource. Every operation goes through userPrivilegeService,
 * which checks the user's membership before the supplied block runs. Reads pass a read-only IO
 * context explicitly, while deletion runs in futureLocalTx so the delete and its follow-up comment
 * share one implicit session. The overload taking only an attachment id has to fetch the
 * attachment first to learn which issue to check.
 */
package backlog
package application.api.issue

import javax.inject.{Inject, Singleton}

import scala.concurrent.Future

import application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.UserContext
import backlog.domain.model.issue._
import backlog.domain.model.space.Role
import backlog.support.{Contexts, IOContextProvider}

@Singleton
class AttachmentApplicationService @Inject()(contexts: Contexts,
                                             ioContextProvider: IOContextProvider,
                                             userPrivilegeService: UserPrivilegeService,
                                             attachmentRepository: AttachmentRepository,
                                             attachmentService: AttachmentService,
                                             commentRepository: CommentRepository
                                            ) {
  
  import contexts.appOperations
  
  def attachmentsOfId(issueIdOrKey: String, attachmentId: AttachmentId)(implicit ctx: UserContext): Future[ProjectResource[Attachment]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      attachmentRepository.attachmentOfId(issue.id, attachmentId)(io)
    }
  }
  
  /**
   * The attachment is read before any privilege check; if that lookup future fails, the
   * for-comprehension stops and no membership check runs.
   */
  def attachmentsOfId(attachmentId: AttachmentId)(implicit ctx: UserContext): Future[ProjectResource[Attachment]] = {
    val io = ioContextProvider.readOnly
    for {
      attachment <- attachmentRepository.attachmentOfId(attachmentId)(io)
      result     <- userPrivilegeService.isMemberOfIssueId(attachment.issueId) { (_, _) =>
        Future.successful(attachment)
      }
    } yield result
  }
  
  def allAttachmentsOfIssue(issueIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[Attachment]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      attachmentRepository.allAttachmentOfIssue(issue.id)(io)
    }
  }
  
  def downloadAttachment(issueIdOrKey: String, attachmentId: AttachmentId)(implicit ctx: UserContext): Future[ProjectResource[(Attachment, Array[Byte])]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      for {
        attachment <- attachmentRepository.attachmentOfId(issue.id, attachmentId)(io)
        // Content is loaded by the id returned from the issue-scoped lookup, so it is fetched only
        // after that lookup succeeds.
        content    <- attachmentRepository.contentOfId(attachment.id)(io)
      } yield (attachment, content)
    }
  }
  
  def deleteAttachment(issueIdOrKey: String, attachmentId: AttachmentId)(implicit ctx: UserContext): Future[ProjectResource[Unit]] = {
    // Unlike the read methods, this passes a role list of Admin and Developer to the membership
    // check.
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin, Role.Developer)) { (project, issue) =>
      ioContextProvider.futureLocalTx { implicit session =>
        for {
          attachment <- attachmentRepository.attachmentOfId(issue.id, attachmentId)
          _          <- attachmentService.deleteAttachments(issue, List(attachment), ctx.licence)
          // Runs after deleteAttachments in the same session, adding a removed-attachment comment
          // for the issue with Some(ctx.user) passed as its user.
          comment    <- commentRepository.add(Comment.removedAttachmentComment(issue, attachment, Some(ctx.user)))
        } yield ()
      }
    }
  }
  
}
