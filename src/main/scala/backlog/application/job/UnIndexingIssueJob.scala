/*
 * Removes one issue's entry from the full-text search index as a background job. The companion's
 * createJobContext builds a JobContext that carries the space and issue IDs as string parameters.
 * Execute reads them back as ints and passes them to the search service. That call runs on the
 * issueUnIndexingOperations execution context, so the returned Future completes once the deletion
 * returns.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.IssueId
import backlog.domain.model.job.{Job, JobContext, JobQueueId}
import backlog.domain.model.space.SpaceId
import com.typesafe.scalalogging.LazyLogging
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.FullTextSearchService
import backlog.support.Contexts

import scala.concurrent.Future

class UnIndexingIssueJob @Inject()(
  contexts: Contexts,
  configuration: BacklogConfiguration,
  projectRepository: ProjectRepository,
  fullTextSearchService: FullTextSearchService) extends Job with LazyLogging {
  import UnIndexingIssueJob._

  override val name: String = UnIndexingIssueJob.name

  /**
   * A def rather than a val, so the configuration is read again on each call.
   */
  override def permits: Int = configuration.job.unIndexingIssueJobPermits

  /**
   * The body runs inside the Future, so a failed pattern match or a search-service exception fails
   * the returned Future instead of being thrown to the caller.
   */
  override def execute(jobContext: JobContext): Future[Unit] = Future {
    logger.info("UnIndexingIssueJob#execute begin.")
    // Both parameters are required; a missing one fails the job
    val Some(spaceId) = jobContext.parameterAsInt(PARAM_SPACE_ID).map(SpaceId(_))
    val Some(issueId) = jobContext.parameterAsInt(PARAM_ISSUE_ID).map(IssueId(_))
    fullTextSearchService.deleteLuceneIssueIndex(spaceId, issueId)
  }(contexts.issueUnIndexingOperations)

}

object UnIndexingIssueJob {

  val name: String = "backlog.application.job.UnIndexingIssueJob"

  /** Required parameter key of space ID */
  val PARAM_SPACE_ID: String = "spaceId"

  /** Required parameter key of issue ID */
  val PARAM_ISSUE_ID: String = "issueId"

  def createJobContext(spaceId: SpaceId, issueId: IssueId): JobContext = {
    val parameters = Map(
      PARAM_SPACE_ID -> spaceId.toString,
      PARAM_ISSUE_ID -> issueId.toString
    )
    // The queue ID is left undefined and the second map is empty; only the two ID parameters are
    // filled in.
    JobContext(JobQueueId.undefined, parameters, Map.empty)
  }

}
