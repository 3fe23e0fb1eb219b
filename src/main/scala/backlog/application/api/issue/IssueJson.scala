/*
 * Builds a response model for issues by loading each issue's project, attachments, shared files
 * and stars, and converting the files and stars through their own factories. The single-issue
 * builder chains these lookups, and the list builder runs it for each issue. Any failed lookup
 * fails the returned future.
 */
package backlog.application.api.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.api.sharedfile.{ SharedFileJson, SharedFileJsonFactory }
import backlog.application.api.star.{ StarJson, StarJsonFactory }
import backlog.domain.model.UserContext
import backlog.domain.model.customfield.definition.CustomFieldRepository
import backlog.domain.model.customfield.value.CustomFieldValueRepository
import backlog.domain.model.issue.{ Issue, AttachmentRepository, Attachment }
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.sharedfile.SharedFileRepository
import backlog.domain.model.star.StarRepository
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class IssueJson(
  issue: Issue,
  attachments: List[Attachment],
  sharedFiles: List[SharedFileJson],
  stars: List[StarJson])

@Singleton
class IssueJsonFactory @Inject() (
    sharedFileJsonFactory: SharedFileJsonFactory,
    starJsonFactory: StarJsonFactory,
    projectRepository: ProjectRepository,
    customFieldRepository: CustomFieldRepository,
    customFieldValueRepository: CustomFieldValueRepository,
    attachmentRepository: AttachmentRepository,
    sharedFileRepository: SharedFileRepository,
    starRepository: StarRepository
) {

  /**
   * Each step starts only after the previous future completes, so the six calls run in turn; the
   * project is fetched first because the star lookup needs it.
   */
  def create(issue: Issue)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[IssueJson] = for {
    project <- projectRepository.projectOfId(ctx.space.id, issue.projectId)
    attachments <- attachmentRepository.allAttachmentOfIssue(issue.id)
    sharedFiles <- sharedFileRepository.allFilesOfIssue(issue.id)
    sharedFileJson <- sharedFileJsonFactory.create(sharedFiles)
    stars <- starRepository.allStarOfIssue(ctx.baseUrl, project, issue)
    starJson <- starJsonFactory.create(stars)
  } yield IssueJson(
    issue = issue,
    attachments = attachments,
    sharedFiles = sharedFileJson,
    stars = starJson)

  def create(list: List[Issue])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[IssueJson]] =
    // The map creates every per-issue future at once, so issues load concurrently; sequence keeps
    // input order, gives an empty list for empty input, and fails if any issue fails.
    Future.sequence(list map create)

}
