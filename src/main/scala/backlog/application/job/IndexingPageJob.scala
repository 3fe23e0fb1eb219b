/*
 * Updates the full-text search index for one wiki page as a queued job. createJobContext stores
 * the wiki id and update type as string parameters. execute reads them back as ints and either
 * deletes the page's index, or loads the wiki and its project and adds the page to the index, on
 * the wiki-indexing execution context.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ Job, JobContext, JobQueueId }
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.wiki.{ JobPageUpdatedType, WikiId, WikiRepository }
import backlog.support.{ Contexts, IOContext, IOContextProvider }
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

/**
 * Wikiページのインデクシングを行うジョブ。
 */
class IndexingPageJob @Inject() (contexts: Contexts,
                                 ioContextProvider: IOContextProvider,
                                 configuration: BacklogConfiguration,
                                 fullTextSearchService: FullTextSearchService,
                                 wikiRepository: WikiRepository,
                                 projectRepository: ProjectRepository)
    extends Job with LazyLogging {

  override val name: String = IndexingPageJob.name

  override def permits: Int = configuration.job.indexingPageJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    val io: IOContext = ioContextProvider.get()
    logger.info("IndexingPageJob#execute begin.")
    // The wikiId parameter is required; if it is absent, the match fails with a MatchError thrown
    // from execute itself rather than returned as a failed Future.
    val wikiId: WikiId = jobContext.parameterAsInt(IndexingPageJob.PARAM_WIKI_ID).map(WikiId(_)) match {
      case Some(value) => value
    }
    val jobPageUpdatedType: JobPageUpdatedType =
      jobContext.parameterAsInt(IndexingPageJob.PARAM_TYPE_ID).map(JobPageUpdatedType(_)) match {
        case Some(value) => value
      }
    // Deletion needs only the wiki id, so it skips both repository reads.
    if (jobPageUpdatedType == JobPageUpdatedType.Deleted) {
      Future {
        fullTextSearchService.deletePageIndex(wikiId)
      }(contexts.wikiIndexingOperations)
    } else {
      // The project is looked up by the wiki's own space and project ids, and the page is indexed
      // under that space.
      wikiRepository.wikiOfId(wikiId)(io).flatMap { wiki =>
        projectRepository.projectOfId(wiki.spaceId, wiki.projectId)(io).map { project =>
          fullTextSearchService.addPageIndex(wiki.spaceId, project, wiki)
        }(contexts.wikiIndexingOperations)
      }(contexts.wikiIndexingOperations)
    }
  }

}

object IndexingPageJob {
  val name: String                = "backlog.application.job.IndexingPageJob"
  val PARAM_WIKI_ID: String       = "wikiId"
  val PARAM_TYPE_ID: String       = "typeId"
  /**
   * The type is stored as its numeric id so that execute can rebuild it with
   * JobPageUpdatedType(int); the queue id stays undefined.
   */
  def createJobContext(wikiId: WikiId, typeId: JobPageUpdatedType): JobContext = {
    val params = Map(
      PARAM_WIKI_ID -> wikiId.toString,
      PARAM_TYPE_ID -> typeId.id.toString
    )
    new JobContext(JobQueueId.undefined, params, Map.empty)
  }
}
