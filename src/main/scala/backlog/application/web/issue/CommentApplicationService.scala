/*
 * Serves the web layer's reads and changes of issue comments. Each method runs its body inside a
 * userPrivilegeService guard, which supplies the resolved project and issue (plus the comment for
 * edits and deletes) and fixes the result type. Reads go through the repositories and the DTO or
 * contents factories. The writes hand off to CommentService.
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.domain.model.issue._
import backlog.domain.model.space.{ UserRecentlyViewedService, Role }
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, IOContextProvider }
import backlog.application.ProjectResource

@Singleton
class CommentApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    userRecentlyViewedService: UserRecentlyViewedService,
    commentService: CommentService,
    userRecentIssueRepository: UserRecentIssueRepository,
    commentRepository: CommentRepository,
    attachmentRepository: AttachmentRepository,
    initialCommentsContentsFactory: InitialCommentsContentsFactory,
    commentDtoFactory: CommentDtoFactory
) {

  import contexts.appOperations

  // TODO WebAPIでのacceptというか、このへんのパラメータをどうするか全体的に考える
  def getInitialComments(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int, min: Option[Int], keyword: Option[String])(implicit ctx: UserContext) =
    userPrivilegeService.isMemberOfIssueId[InitialCommentsContents](issueId) { (project, issue) =>
      // The read of the recent-issue record, the comment query, the contents build and the
      // recently-viewed write all run with this one transactional context.
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          userRecentIssue <- userRecentIssueRepository.optUserRecentIssue(ctx.user.id, issue.projectId, issue.id)
          // None when the user has no recent-issue record for this issue, which forces the full
          // comment query below.
          recentReadTime = userRecentIssue.map(_.updated)
          // A missing useCollapseComment setting counts as true, so collapsing is on unless the
          // user set it to false; for example, a user with a read time, no keyword, no fromId and
          // no setting gets only the latest comments.
          comments <-
            // 既読時刻があり、検索や位置指定がなく、折りたたみが有効なときだけ最新分のみを取得する
            if (recentReadTime.isEmpty || keyword.exists(_.nonEmpty) || fromId.isDefined
              || !ctx.userSetting.useCollapseComment.getOrElse(true)
            ) commentRepository.allCommentsOfIssue(issue.id, fromId, includeOrigin, limit, min, newer = true)
            else commentRepository.allLatestCommentOfIssue(issue.id, recentReadTime, limit, min)
          contents <- initialCommentsContentsFactory.create(project, issue, comments)
          // Recently viewed には、リクエスト成功次第、書いておく
          _ <- userRecentlyViewedService.addRecentlyViewedIssue(issue)
        } yield contents
      }
    }

  def getComments(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int, min: Option[Int], newer: Boolean)(implicit ctx: UserContext) =
    userPrivilegeService.isMemberOfIssueId[(List[CommentDto], List[Attachment])](issueId) { (project, issue) =>
      // Only reads happen here, so a read-only context is enough and no transaction is opened.
      implicit val io = ioContextProvider.readOnly
      for {
        comments <- commentRepository.allCommentsOfIssue(issue.id, fromId, includeOrigin = includeOrigin, limit, min, newer = newer)
        dto <- commentDtoFactory.create(comments, project)
        // Attachments are fetched for the whole issue, not just the page of comments returned.
        attachments <- attachmentRepository.allAttachmentOfIssue(issue.id)
      } yield (dto, attachments)
    }

  def editComment(commentId: CommentId, newComment: String)(implicit ctx: UserContext) =
    // The same four roles may edit or delete a comment.
    userPrivilegeService.isMemberOfComment[CommentDto](commentId, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue, comment) =>
      implicit val io = ioContextProvider.get
      // The updated comment is turned into a DTO with the project that the guard supplied.
      commentService.updateComment(issue, commentId, newComment).flatMap(commentDtoFactory.create(_, project))
    }

  def deleteComment(commentId: CommentId)(implicit ctx: UserContext) =
    userPrivilegeService.isMemberOfComment[Unit](commentId, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { (project, issue, comment) =>
      implicit val io = ioContextProvider.get
      commentService.deleteComment(commentId)
    }

}
