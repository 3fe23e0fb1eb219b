/*
 * Turns comments into view objects that hold the comment, its content rendered for the project and
 * current user, and the users notified of it. The list version builds each comment on its own and
 * keeps the input order.
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.Comment
import backlog.domain.model.notification.{ NotifiedUser, NotifiedUserRepository }
import backlog.domain.model.project.Project
import backlog.domain.model.wiki.TextRenderingService
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class CommentDto(
    comment: Comment,
    content: Option[String],
    notifications: List[NotifiedUser]
)

@Singleton
class CommentDtoFactory @Inject() (
    configuration: BacklogConfiguration,
    textRenderingService: TextRenderingService,
    notifiedUserRepository: NotifiedUserRepository
) {

  def create(comment: Comment, project: Project)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[CommentDto] =
    notifiedUserRepository.allNotifiedUserOfComment(comment).map { notifications =>
      // Rendering runs only when the comment has content; otherwise content stays None.
      val content = comment.content.map { c =>
        textRenderingService.render(c, project, ctx)
      }
      CommentDto(
        comment,
        content,
        notifications
      )
    }

  def create(list: List[Comment], project: Project)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[CommentDto]] =
    // All notified-user lookups start at once, and if any one fails, the combined future fails. An
    // empty list yields an empty list.
    Future.sequence(list.map(create(_, project)))

}
