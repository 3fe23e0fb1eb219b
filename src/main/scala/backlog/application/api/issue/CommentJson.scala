/*
 * Builds response values that pair a comment with its stars and the users notified about it, all
 * fetched asynchronously. The single-comment builder looks up the comment's stars, turns them into
 * star views through the star factory, then fetches the notified users. The list builder runs that
 * builder once per comment and keeps the results in the input order.
 */
package backlog.application.api.issue

import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

import backlog.application.api.star.{ StarJson, StarJsonFactory }
import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.notification.{ NotifiedUser, NotifiedUserRepository }
import backlog.domain.model.project.Project
import backlog.domain.model.space.UserRepository
import backlog.domain.model.star.StarRepository
import backlog.support.IOContext

case class CommentJson(
  comment: Comment,
  stars: List[StarJson],
  notifications: List[NotifiedUser])

@Singleton
class CommentJsonFactory @Inject() (
    starJsonFactory: StarJsonFactory,
    userRepository: UserRepository,
    starRepository: StarRepository,
    notifiedUserRepository: NotifiedUserRepository) {

  def create(project: Project, issue: Issue, comment: Comment)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[CommentJson] = for {
    // Each step starts only after the previous one completes, so the notified-user lookup waits
    // for the stars even though it does not use them. A failure at any step fails the returned
    // Future.
    stars <- starRepository.allStarOfComment(ctx.baseUrl, project, issue, comment)
    starJsons <- starJsonFactory.create(stars)
    notifications <- notifiedUserRepository.allNotifiedUserOfComment(comment)
  } yield {
    CommentJson(comment, starJsons, notifications)
  }

  def create(project: Project, issue: Issue, list: List[Comment])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[CommentJson]] = {
    // If any comment fails, the whole Future fails. An empty list yields an empty list.
    Future.sequence(list.map(create(project, issue, _)))
  }

}
