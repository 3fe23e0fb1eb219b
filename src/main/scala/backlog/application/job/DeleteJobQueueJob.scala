/*
 * Deletes job queue entries of one status that are older than a given number of days. execute
 * reads the status id and the day count from the job context parameters, turns the day count into
 * a cutoff time measured back from now, and passes both to the repository. createJobContext builds
 * the parameters that execute reads.
 */
package backlog.application.job

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{
  Job,
  JobContext,
  JobQueueId,
  JobQueueRepository,
  JobQueueStatus
}
import backlog.domain.model.time.Now
import javax.inject.Inject
import backlog.support.IOContextProvider

import scala.concurrent.Future

case class DeleteJobQueueJob @Inject()(
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    jobQueueRepository: JobQueueRepository
) extends Job {

  override val name: String = DeleteJobQueueJob.name

  override def permits: Int = configuration.job.deleteJobQueueJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    implicit val io = ioContextProvider.get()
    jobContext.parameterAsInt(DeleteJobQueueJob.PARAM_STATUS) match {
      case Some(status) =>
        jobContext.parameterAsInt(DeleteJobQueueJob.PARAM_DAYS_TO_EXPIRE) match {
          case Some(daysToExpire) =>
            // A day count of 30 gives a cutoff thirty days before the current time; the raw status
            // id is wrapped as JobQueueStatus for the repository.
            val expire = Now.zonedDateTime.minusDays(daysToExpire)
            jobQueueRepository.removeExpiredJobQueues(JobQueueStatus(status), expire)
        }
    }
  }

}

object DeleteJobQueueJob {

  val name: String       = "jp.co.nulab.backlog.job.DeleteJobQueueJob"
  val PARAM_STATUS       = "status"
  val PARAM_DAYS_TO_EXPIRE = "daysToExpire"

  /**
   * The status is fixed to FinishedSuccess, and both values are stored as strings that execute
   * parses back with parameterAsInt.
   */
  def createJobContext(daysToExpire: Int): JobContext = {
    val parameters = Map(
      PARAM_STATUS       -> JobQueueStatus.FinishedSuccess.id.toString,
      PARAM_DAYS_TO_EXPIRE -> daysToExpire.toString
    )
    new JobContext(JobQueueId.undefined, parameters, Map.empty)
  }

}
