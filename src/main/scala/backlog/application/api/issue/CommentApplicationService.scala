/*
 * Serves reads and writes of comments on an issue that is addressed by id or key. Every method
 * runs its body inside userPrivilegeService.isMemberOfIssueIdOrKey, which resolves the project and
 * issue for the calling user and wraps the body's Future in a ProjectResource. Reads open a
 * read-only IO context and query CommentRepository, while writes go through CommentService. Most
 * results are turned into CommentJson by CommentJsonFactory, which gets the same IO context as the
 * preceding query or write.
 */
package backlog.application.api.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.activity.ProjectActivityService
import backlog.domain.model.issue._
import backlog.domain.model.job.JobService
import backlog.domain.model.mail.MailService
import backlog.domain.model.notification.{ NotifiedUser, NotifiedUserRepository, NotificationRepository }
import backlog.domain.model.space.{ Role, UserRepository }
import backlog.domain.model.temp.TemporaryAttachmentService
import backlog.support.{ Contexts, IOContextProvider, Pagination }

import scala.concurrent.Future

@Singleton
class CommentApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    commentService: CommentService,
    userRepository: UserRepository,
    attachmentService: AttachmentService,
    temporaryAttachmentService: TemporaryAttachmentService,
    commentRepository: CommentRepository,
    notificationRepository: NotificationRepository,
    notifiedUserRepository: NotifiedUserRepository,
    jobService: JobService,
    projectActivityService: ProjectActivityService,
    mailService: MailService,
    commentJsonFactory: CommentJsonFactory) {

  import contexts.appOperations

  def commentOfId(issueIdOrKey: String, commentId: CommentId)(implicit ctx: UserContext): Future[ProjectResource[CommentJson]] = {
    // Called without a role list; the write methods further down pass Admin, Developer, Reporter
    // and GuestReporter to narrow who may act.
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      // The lookup is keyed by the resolved issue.id as well as commentId, so a comment is found
      // only through the issue named in the request.
      commentRepository.commentOfId(issue.id, commentId)(io).flatMap { x =>
        commentJsonFactory.create(project, issue, x)(ctx, io, appOperations)
      }
    }
  }

  def allCommentsOfIssue(issueIdOrKey: String, pagination: Pagination)(implicit ctx: UserContext): Future[ProjectResource[List[CommentJson]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      commentRepository.allCommentsOfIssue(issue.id, pagination)(io).flatMap { xs =>
        commentJsonFactory.create(project, issue, xs)(ctx, io, appOperations)
      }
    }
  }

  /**
   * Cursor-style variant of the paged listing: only fromId is converted, for example Some(10)
   * becomes Some(CommentId(10)) and None stays None. includeOrigin, limit, min and newer are
   * passed to the repository unchanged.
   */
  def allCommentsOfIssue(issueIdOrKey: String, fromId: Option[Int], includeOrigin: Boolean, limit: Int, min: Option[Int], newer: Boolean)(implicit ctx: UserContext): Future[ProjectResource[List[CommentJson]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      commentRepository.allCommentsOfIssue(issue.id, fromId.map(CommentId(_)), includeOrigin, limit, min, newer)(io).flatMap { xs =>
        commentJsonFactory.create(project, issue, xs)(ctx, io, appOperations)
      }
    }
  }

  def countAllCommentsOfIssue(issueIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[Int]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      // The count is returned as is, with no JSON factory step.
      commentRepository.countAllCommentsOfIssue(issue.id)(io)
    }
  }

  def addComment(issueIdOrKey: String, command: AddCommentCommand)(implicit ctx: UserContext): Future[ProjectResource[CommentJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue) =>
      // All three steps share the one io from futureLocalTx. The for-comprehension stops at the
      // first failed Future, so a failed attachment lookup means addComment is never called.
      ioContextProvider.futureLocalTx { io =>
        for {
          // Attachment ids are resolved first, because addComment takes the temporary attachment
          // objects rather than their ids.
          temporaryAttachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId)(ctx, io, appOperations)
          comment <- commentService.addComment(
            issue, command.content, command.notifiedUserId, temporaryAttachments)(ctx, io, appOperations)
          commentJson <- commentJsonFactory.create(project, issue, comment)(ctx, io, appOperations)
        } yield commentJson
      }
    }
  }

  def updateComment(
    issueIdOrKey: String,
    commentId: CommentId,
    command: UpdateCommentCommand)(implicit ctx: UserContext): Future[ProjectResource[CommentJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue) =>
      // Takes a context from ioContextProvider.get instead of futureLocalTx. The update and the
      // JSON build both run on this single context.
      val io = ioContextProvider.get
      commentService.updateComment(issue, commentId, command.content)(ctx, io, appOperations).flatMap { x =>
        commentJsonFactory.create(project, issue, x)(ctx, io, appOperations)
      }
    }
  }

  /**
   * Returns the notified users rather than CommentJson. The comment is loaded first so the user
   * lookup starts from a comment found under this issue.
   */
  def allNotificationOfComment(issueIdOrKey: String, commentId: CommentId)(implicit ctx: UserContext): Future[ProjectResource[List[NotifiedUser]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      commentRepository.commentOfId(issue.id, commentId)(io).flatMap { comment =>
        notifiedUserRepository.allNotifiedUserOfComment(comment)(io)
      }
    }
  }

  def addNotificationOfComment(
    issueIdOrKey: String,
    commentId: CommentId,
    command: AddNotificationCommand)(implicit ctx: UserContext): Future[ProjectResource[CommentJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue) =>
      ioContextProvider.futureLocalTx { io =>
        // The comment returned by the service is rendered the same way as a newly added one.
        commentService.addNotificationOfComment(issue, commentId, command.notifiedUserId)(ctx, io, appOperations).flatMap { comment =>
          commentJsonFactory.create(project, issue, comment)(ctx, io, appOperations)
        }
      }
    }
  }
}
