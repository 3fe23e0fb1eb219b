package backlog.support

import java.util.concurrent.Executors
import javax.inject.Singleton

import scala.concurrent.{ ExecutionContext, ExecutionContextExecutor }

/**
 * The thread pools the application and its jobs run their futures on.
 */
@Singleton
class Contexts {
  implicit val appOperations: ExecutionContextExecutor = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool(daemon))

  /** Issue indexing runs apart from the requests, one issue at a time. */
  implicit val issueIndexingOperations: ExecutionContext = ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor(daemon))

  val issueUnIndexingOperations: ExecutionContext = issueIndexingOperations

  /** Page indexing runs apart from the requests, one page at a time. */
  val wikiIndexingOperations: ExecutionContext = ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor(daemon))

  private def daemon = new java.util.concurrent.ThreadFactory {
    def newThread(r: Runnable): Thread = { val t = new Thread(r); t.setDaemon(true); t }
  }
}
