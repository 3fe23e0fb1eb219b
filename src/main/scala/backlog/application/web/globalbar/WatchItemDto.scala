/*
 * Turns a user's issue watches into display entries for the global bar, each with a link, status
 * label and an "updated" flag. For one watch, the factory loads the issue, then its project, its
 * most recently updated comment and its marked comment, one after another. It then computes the
 * last-update time and flag. The list overload starts one such lookup per watch and combines them
 * in list order.
 */
package backlog.application.web.globalbar

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{CommentId, CommentRepository, IssueId, IssueKey, IssueRepository}
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.watch.{UserWatch, WatchId}
import backlog.support.IOContext

import java.time.format.DateTimeFormatter
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

case class WatchItemDto(id: WatchId,
                        projectIcon: Option[String],
                        issueId: IssueId,
                        key: IssueKey,
                        title: String,
                        latestCommentId: Option[CommentId],
                        markedCommentId: Option[CommentId],
                        note: Option[String],
                        statusId: Int,
                        statusLabel: String,
                        isUpdated: Boolean,
                        lastUpdated: String) {

  /**
   * Links to the marked comment if there is one, else to the latest comment, else to the bare
   * issue. For example, marked 5 and latest 9 give /view/key#comment-5.
   */
  def url: String = {
    val issueUrl = s"/view/$key"
    (markedCommentId, latestCommentId) match {
      case (Some(commentId), _)    => s"$issueUrl#comment-$commentId"
      case (None, Some(commentId)) => s"$issueUrl#comment-$commentId"
      case _                       => issueUrl
    }
  }

  /**
   * Uses the same fragment choice as url, but the path also carries the dialogMode=true query
   * before the fragment.
   */
  def urlForDialog: String = {
    val issueUrl = s"/view/$key?dialogMode=true"
    (markedCommentId, latestCommentId) match {
      case (Some(commentId), _)    => s"$issueUrl#comment-$commentId"
      case (None, Some(commentId)) => s"$issueUrl#comment-$commentId"
      case _                       => issueUrl
    }
  }

}

@Singleton
class WatchItemDtoFactory @Inject() (
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository,
    commentRepository: CommentRepository
) {

  /**
   * The pattern has no zone or fraction, so sub-second precision is dropped from lastUpdated.
   */
  val lastUpdatedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

  def create(watchItem: UserWatch)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[WatchItemDto] =
    for {
      issue            <- issueRepository.issueOfId(watchItem.issueId, ctx.licence.attribute)
      project          <- projectRepository.projectOfId(issue.projectId)
      optLatestComment <- commentRepository.optLatestUpdatedComment(issue.id)
      optMarkedComment <- commentRepository.optMarkedComment(issue.id, issue.updated)
    } yield {
      // The latest comment's time takes precedence over the issue's own time. A watch with no
      // lastCheckedTime is never flagged as updated.
      val lastUpdated = optLatestComment.map(_.updated).getOrElse(issue.updated)
      // the issue changed since the user last checked it
      val isUpdate    = watchItem.lastCheckedTime.exists(_ isBefore lastUpdated)
      WatchItemDto(
        id = watchItem.id,
        projectIcon = project.icon,
        issueId = issue.id,
        key = issue.issueKey,
        title = issue.summary,
        latestCommentId = optLatestComment.map(_.id),
        markedCommentId = optMarkedComment.map(_.id),
        note = watchItem.note,
        statusId = issue.status.id,
        statusLabel = ctx.messages.statusName(issue.status),
        isUpdated = isUpdate,
        lastUpdated = lastUpdated.format(lastUpdatedFormat)
      )
    }

  def create(list: List[UserWatch])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[WatchItemDto]] =
    // The combined future fails if any single lookup fails.
    Future.sequence(list.map(create(_)))

}
