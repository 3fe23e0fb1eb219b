/*
 * Turns UserRecentIssue records into display DTOs carrying the issue key, project icon and
 * summary. Each record is resolved by loading its issue under the user's licence attribute, then
 * that issue's project. The list form runs this for every record and gathers the results.
 */
package backlog.application.web.globalbar

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ IssueRepository, UserRecentIssue }
import backlog.domain.model.project.ProjectRepository
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/**
  * 課題情報DTO
  */
case class IssueDto(issueKey: String, projectIcon: Option[String], summary: String)

@Singleton
class IssueDtoFactory @Inject()(projectRepository: ProjectRepository,
                                issueRepository: IssueRepository) {

  /**
    * 単一作成
    */
  def create(userRecentIssue: UserRecentIssue)(implicit ctx: UserContext,
                                               io: IOContext,
                                               ec: ExecutionContext): Future[IssueDto] = {
    // The project lookup is chained after the issue because it needs issue.projectId; a failure in
    // either lookup fails the DTO.
    for {
      issue <- issueRepository.issueOfId(userRecentIssue.issueId, ctx.licence.attribute)
      project <- projectRepository.projectOfId(issue.projectId)
    } yield IssueDto(issue.issueKey.toString, project.icon, issue.summary)
  }

  /**
    * 複数作成
    */
  def create(list: List[UserRecentIssue])(implicit ctx: UserContext,
                                          io: IOContext,
                                          ec: ExecutionContext): Future[List[IssueDto]] = {
    // Future.sequence keeps the input order and fails as a whole if any single lookup fails; an
    // empty list gives an empty result.
    Future.sequence(list.map(userRecentIssue => create(userRecentIssue)))
  }

}
