/*
 * Turns recent-issue records into JSON views, loading each referenced issue and rendering it
 * before pairing it with its record.
 */
package backlog.application.api.issue

import javax.inject.{Inject, Singleton}

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{IssueRepository, UserRecentIssue}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class UserRecentIssueJson(userRecentIssue: UserRecentIssue, issue: IssueJson)

@Singleton
class UserRecentIssueJsonFactory @Inject()(
  issueJsonFactory: IssueJsonFactory,
  issueRepository: IssueRepository
) {

  def create(recent: UserRecentIssue)(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext
  ): Future[UserRecentIssueJson] = {
    for {
      // Rendering waits for this lookup, which is scoped by the user's licence attribute.
      issue     <- issueRepository.issueOfId(recent.issueId)(ctx.licence.attribute, io)
      issueJson <- issueJsonFactory.create(issue)
    } yield UserRecentIssueJson(recent, issueJson)
  }

  def create(list: List[UserRecentIssue])(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext
  ): Future[List[UserRecentIssueJson]] =
    // Starts one lookup per record; results keep input order, and any failure fails the whole
    // list.
    Future.sequence(list.map(create))

}
