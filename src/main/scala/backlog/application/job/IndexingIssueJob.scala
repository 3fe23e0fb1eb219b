/*
 * Indexes one issue for full-text search as a queued job. execute reads the issue id from the job
 * context and loads the issue (deleted ones included), its project and its comment text. It then
 * hands these to the search service under a key built from the project key and the issue key id.
 * Comment text is fetched in one call when its total size fits the indexing limit; otherwise it is
 * collected comment by comment until the limit is reached.
 */
package backlog.application.job

import backlog.domain.model._
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.customfield.definition.CustomFieldRepository
import backlog.domain.model.customfield.value.CustomFieldValueRepository
import backlog.domain.model.issue.{CommentId, CommentRepository, IssueId, IssueRepository}
import backlog.domain.model.job.{Job, JobContext, JobQueueId}
import backlog.domain.model.licence.LicenceRepository
import backlog.domain.model.project.ProjectRepository
import backlog.support.{Contexts, IOContext, IOContextProvider}
import com.typesafe.scalalogging.LazyLogging
import javax.inject.Inject

import scala.concurrent.Future

class IndexingIssueJob @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    fullTextSearchService: FullTextSearchService,
    licenceRepository: LicenceRepository,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository,
    customFieldRepository: CustomFieldRepository,
    customFieldValueRepository: CustomFieldValueRepository,
    commentRepository: CommentRepository
) extends Job
    with LazyLogging {
  import contexts.issueIndexingOperations

  override val name: String  = IndexingIssueJob.name
  override def permits: Int  = configuration.job.indexingIssueJobPermits
  override def execute(jobContext: JobContext): Future[Unit] = {
    val startTime = System.currentTimeMillis()
    implicit val io: IOContext = ioContextProvider.get()
    logger.info("IndexingIssueJob#execute begin.")

    // The id is read from the parameter that createJobContext stores under PARAM_ISSUE_ID.
    jobContext.parameterAsInt(IndexingIssueJob.PARAM_ISSUE_ID).map(IssueId) match {
      case Some(issueId) =>
        for {
          issue    <- issueRepository.issueOfId(issueId, withDeleted = true)
          project  <- projectRepository.projectOfId(issue.projectId)
          commentContents <- getCommentContents(issue.id)
        } yield {
          val indexingStartTime = System.currentTimeMillis()
          // The document key joins the project key and issue key id, e.g. project key "ABC" and
          // keyId 12 give "ABC-12".
          fullTextSearchService.addIssueIndex(project.spaceId, issue, s"${project.projectKey}-${issue.keyId}", commentContents)
          logger.info("IndexingIssueJob#fullTextSearchService.addIssueIndex finish. Time:" + (System.currentTimeMillis - indexingStartTime) + "ms")
          logger.info("IndexingIssueJob#execute finish. Time:" + (System.currentTimeMillis - startTime) + "ms")
        }
    }
  }
  private def getCommentContents(issueId: IssueId)(implicit io: IOContext): Future[List[String]] = {
    /** 文字数の合計が上限に達するまでコメント本文を順に集める **/
    def loop(ids: List[CommentId], contents: List[String] = Nil): Future[List[String]] = {
      if(ids.isEmpty) Future.successful(contents)
      else {
        // The limit is checked before each fetch, so the last comment added can push the total
        // past it. For example, with a limit of 100 and 90 characters collected, a 50-character
        // comment is still added (140), and the next step stops.
        if(contents.map(_.length).sum < FullTextSearchService.commentIndexingMaxCharLength){
          commentRepository.commentContentOfId(ids.head).map {
            case Some(content) => contents :+ content
            // A comment with no content is skipped.
            case None => contents
          }.flatMap(content => loop(ids.tail, content))
        }
        else Future.successful(contents)
      }
    }
    for {
      // The total size is checked first so that small issues need only one bulk query.
      commentLen <- commentRepository.sizeOfAllContentByIssue(issueId)
      commentContents <-
      if(commentLen <= FullTextSearchService.commentIndexingMaxCharLength){
        commentRepository.allCommentContentOfIssue(issueId)
      } else {
        commentRepository.allCommentIdsOfIssue(issueId).flatMap(ids => loop(ids))
      }
    } yield commentContents
  }
}

object IndexingIssueJob {
  val name: String            = "backlog.application.job.IndexingIssueJob"
  val PARAM_ISSUE_ID: String  = "issueId"
  def createJobContext(issueId: IssueId): JobContext = {
    // execute parses this value back as an Int.
    val params = Map(PARAM_ISSUE_ID -> issueId.toString)
    JobContext(JobQueueId.undefined, params, Map.empty)
  }
}
