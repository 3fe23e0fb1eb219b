/*
 * Runs the full-text search service's page index optimization as an asynchronous job, so callers
 * get a Future that reports when it ends.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.FullTextSearchService
import backlog.support.Contexts
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

/**
 * ページインデックスの最適化を行う。
 */
class OptimizingPageIndexApplicationService @Inject() (contexts: Contexts,
                                                       fullTextSearchService: FullTextSearchService)
    extends LazyLogging {

  /**
   * Runs on contexts.appOperations; the returned Future fails if optimizePageIndex throws.
   */
  def optimize(): Future[Unit] = {
    // The work starts when optimize is called, so each call schedules its own run.
    Future {
      // Its result is discarded; the Future completes with Unit once this call returns.
      fullTextSearchService.optimizePageIndex()
    }(contexts.appOperations)
  }
}
