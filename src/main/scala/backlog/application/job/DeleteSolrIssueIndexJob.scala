/*
 * Removes one issue's entry from the full-text search index as a queued job. The companion builds
 * the job context from an issue id, and the job reads that id back and calls the search service.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.IssueId
import backlog.domain.model.job.{Job, JobContext, JobQueueId}
import backlog.support.Contexts

import scala.concurrent.Future

object DeleteSolrIssueIndexJob {
  val name = "jp.co.nulab.backlog.job.DeleteSolrIssueIndexJob"

  // Parameters
  val PARAM_ISSUE_ID = "issueId"

  /**
   * The issue id is stored as a string and parsed back with `parameterAsInt` in `execute`.
   */
  def createJobContext(issueId: IssueId): JobContext = {
    val parameters = Map(
      PARAM_ISSUE_ID -> issueId.toString
    )
    JobContext(JobQueueId.undefined, parameters, Map.empty)
  }
}

class DeleteSolrIssueIndexJob @Inject() (
    contexts: Contexts,
    configuration: BacklogConfiguration,
    fullTextSearchService: FullTextSearchService
) extends Job {

  override def permits: Int = configuration.job.deleteSolrIssueIndexJobPermits

  override val name: String = DeleteSolrIssueIndexJob.name

  /**
   * The lookup and the index deletion both run inside a `Future` on `contexts.appOperations`, so
   * any exception they throw fails the returned future.
   */
  override def execute(jobContext: JobContext): Future[Unit] =
    Future {
      val Some(issueId) =
        jobContext.parameterAsInt(DeleteSolrIssueIndexJob.PARAM_ISSUE_ID).map(IssueId(_))
      fullTextSearchService.deleteSolrIssueIndex(issueId)
    }(contexts.appOperations)
}
