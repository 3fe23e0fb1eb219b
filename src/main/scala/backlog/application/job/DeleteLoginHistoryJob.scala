/*
 * Trims one user's login history, keeping a number of records set by keepCount and anything newer
 * than an expiry period. execute parses the user id, keep count and day count from the job
 * context. It then asks the repository for the boundary timestamp for that keep count and removes
 * the user's records older than the earlier of that boundary and the expiry cutoff.
 * createJobContext writes the three values as the string parameters that execute reads.
 */
package backlog.application.job

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ Job, JobContext, JobQueueId }
import backlog.domain.model.space.{ LoginHistoryRepository, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ Contexts, IOContextProvider }
import com.typesafe.scalalogging.LazyLogging
import javax.inject.Inject

import scala.concurrent.Future

case class DeleteLoginHistoryJob @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    loginHistoryRepository: LoginHistoryRepository
) extends Job
    with LazyLogging {

  override val name: String = DeleteLoginHistoryJob.name

  override def permits: Int = configuration.job.deleteLoginHistoryJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    // This execution context is needed for the flatMap on the repository's Future below.
    implicit val ec = contexts.appOperations
    implicit val io = ioContextProvider.get()
    jobContext.parameterAsInt(DeleteLoginHistoryJob.PARAM_USER_ID).map(UserId(_)) match {
      case Some(userId) =>
        jobContext.parameterAsInt(DeleteLoginHistoryJob.PARAM_KEEP_COUNT) match {
          case Some(keepCount) =>
            jobContext.parameterAsInt(DeleteLoginHistoryJob.PARAM_DAYS_TO_EXPIRE) match {
              case Some(daysToExpire) =>
                loginHistoryRepository.optOldestLoginHistoryUpdatedOfUser(userId, keepCount).flatMap {
                  case Some(old) =>
                    val expire = Now.zonedDateTime.minusDays(daysToExpire)
                    // Remove only what is both outside the kept count and past the expiry period
                    val date   = if (expire.isBefore(old)) expire else old
                    // Example: with daysToExpire 90 and a boundary from 10 days ago, date is the
                    // 90-day cutoff, so records between 10 and 90 days old survive even though
                    // they fall outside the kept count.
                    loginHistoryRepository.removeOlderThanUpdatedByUser(userId, date)
                  // When there is no boundary record, nothing is removed and the job completes
                  // with a successful Future.
                  case None =>
                    Future.successful(())
                }
            }
        }
    }
  }

}

object DeleteLoginHistoryJob {

  val name: String          = "jp.co.nulab.backlog.job.DeleteLoginHistoryJob"
  val PARAM_USER_ID         = "userId"
  val PARAM_KEEP_COUNT      = "keepCount"
  val PARAM_DAYS_TO_EXPIRE = "daysToExpire"

  /**
   * Each argument is stored as a string and is read back by execute through parameterAsInt.
   */
  def createJobContext(
      userId: UserId,
      keepCount: Int,
      daysToExpire: Int
  ): JobContext = {
    val parameters = Map(
      PARAM_USER_ID         -> userId.toString,
      PARAM_KEEP_COUNT      -> keepCount.toString,
      PARAM_DAYS_TO_EXPIRE -> daysToExpire.toString
    )
    new JobContext(JobQueueId.undefined, parameters, Map.empty)
  }

}
