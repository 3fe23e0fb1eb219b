/*
 * Turns a user's watch entries into records that pair each watch with its issue view and read
 * state. For one watch, the issue is loaded by id, rendered by the issue JSON factory, and its
 * newest comment fetched. That comment's update time, or the issue's when none exists, sets both
 * the read flag and the last-content time.
 */
package backlog.application.api.watch

import backlog.application.api.issue.{IssueJson, IssueJsonFactory}
import backlog.domain.model.issue.{Comment, CommentRepository, Issue, IssueRepository}
import backlog.domain.model.watch.UserWatch
import backlog.domain.model.UserContext
import backlog.support.{IOContext, Order, PaginationQuery}
import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

case class UserWatchJson(
    userWatch: UserWatch,
    issue: IssueJson,
    resourceAlreadyRead: Boolean,
    lastContentUpdated: ZonedDateTime)

@Singleton
class UserWatchJsonFactory @Inject() (
    commentRepository: CommentRepository,
    issueRepository: IssueRepository,
    issueJsonFactory: IssueJsonFactory) {

  def create(userWatch: UserWatch)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[UserWatchJson] = {

    // Read when the user checked the watch after the latest comment, or after the issue update if there is no comment
    def isResourceAlreadyRead(issue: Issue, comments: List[Comment]): Boolean = {
      val latestComment = comments.headOption
      val updated = latestComment.map(_.updated).getOrElse(issue.updated)
      // The comparison is strict, so a watch never checked, or checked exactly at the update time,
      // counts as unread.
      userWatch.lastCheckedTime.exists(_.isAfter(updated))
    }

    def lastContentUpdated(issue: Issue, comments: List[Comment]): ZonedDateTime = {
      comments.headOption.map(_.updated).getOrElse(issue.updated)
    }

    for {
      issue <- issueRepository.issueOfId(userWatch.issueId)(ctx.licence.attribute)
      issueJson <- issueJsonFactory.create(issue)
      // Descending order with limit 1 returns at most the newest comment, so headOption above
      // picks the latest.
      comments <- commentRepository.allCommentsOfIssue(issueJson.issue.id, PaginationQuery(order = Order.Descending, limit = 1))
    } yield {
      UserWatchJson(
        userWatch,
        issueJson,
        isResourceAlreadyRead(issueJson.issue, comments),
        lastContentUpdated(issueJson.issue, comments)
      )
    }
  }

  def create(list: List[UserWatch])(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[List[UserWatchJson]] = {
    // Results keep input order, any failed lookup fails the whole future, and an empty list yields
    // an empty list.
    Future.sequence(list.map(create))
  }
}
