/*
 * Runs queued jobs and queues the periodic ones. start sets up a fixed-delay poll of runQueued
 * plus several timers, all on one daemon thread, so a slow task delays the rest. runQueued matches
 * each queued entry to a job by name and takes one of that job's permits. It marks the entry
 * Running and, when the job's Future ends, gives the permit back before recording success or
 * failure.
 */
package backlog.server

import java.util.concurrent.{ Executors, Semaphore, TimeUnit }
import javax.inject.{ Inject, Singleton }

import backlog.application.api.temp.TemporaryAttachmentApplicationService
import backlog.application.job._
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ Job, JobQueueRepository, JobQueueStatus, JobService }
import backlog.domain.model.space.UserRepository
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future
import scala.util.{ Failure, Success }

/**
 * Runs queued jobs by name, each job at most its permits at once, and queues the jobs that
 * nothing else queues at the intervals of the settings.
 */
@Singleton
class JobWorker @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    jobService: JobService,
    jobQueueRepository: JobQueueRepository,
    signIn: SignIn,
    userRepository: UserRepository,
    deleteProjectJob: DeleteProjectJob,
    deleteJobQueueJob: DeleteJobQueueJob,
    deleteLoginHistoryJob: DeleteLoginHistoryJob,
    indexingIssueJob: IndexingIssueJob,
    unIndexingIssueJob: UnIndexingIssueJob,
    deleteSolrIssueIndexJob: DeleteSolrIssueIndexJob,
    temporaryAttachmentApplicationService: TemporaryAttachmentApplicationService,
    indexingPageJob: IndexingPageJob,
    optimizingPageIndexApplicationService: OptimizingPageIndexApplicationService,
    requestWebhookJob: RequestWebhookJob,
    issuePostMailJob: IssuePostMailJob,
    inactivateSpaceJob: InactivateSpaceJob
) extends LazyLogging {
  import contexts.appOperations

  /**
   * Jobs by name. If two jobs share a name, toMap keeps the later one.
   */
  private val jobs: Map[String, Job] = List[Job](deleteProjectJob, deleteJobQueueJob, deleteLoginHistoryJob, indexingIssueJob, unIndexingIssueJob,
    deleteSolrIssueIndexJob, indexingPageJob, requestWebhookJob, issuePostMailJob, inactivateSpaceJob).map(j => j.name -> j).toMap
  /**
   * One semaphore per job name, sized by the job's permits. A job with zero permits is never
   * started.
   */
  private val permits   = jobs.map { case (name, job) => name -> new Semaphore(job.permits) }
  /**
   * The thread is a daemon, so it does not keep the JVM alive. Every scheduled task shares this
   * one thread.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { r => val t = new Thread(r, "job-worker"); t.setDaemon(true); t }

  def start(): Unit = {
    val source = configuration.source
    // Polling starts at once and repeats pollMillis, 500 by default, after each run ends. Per
    // ScheduledExecutorService, a task that throws is not run again.
    scheduler.scheduleWithFixedDelay(() => runQueued(), 0, source.getInt("job.pollMillis", 500).toLong, TimeUnit.MILLISECONDS)
    every(source.getInt("job.deleteJobQueue.intervalMinutes", 60)) {
      // Queues queue cleanup with daysToExpire, 7 by default.
      jobService.queueJob(DeleteJobQueueJob.name, DeleteJobQueueJob.createJobContext(source.getInt("job.deleteJobQueue.daysToExpire", 7)))
    }
    every(source.getInt("job.deleteLoginHistory.intervalMinutes", 60 * 24)) {
      // Queues one DeleteLoginHistoryJob per user id of the signed-in space, read through a
      // read-only context. The scheduler thread does not wait on these Futures.
      signIn.space().flatMap(space => userRepository.allUserIds(space.id, FlagQuery.Both)(ioContextProvider.readOnly())).foreach {
        _.foreach { userId =>
          jobService.queueJob(DeleteLoginHistoryJob.name, DeleteLoginHistoryJob.createJobContext(userId,
            source.getInt("job.deleteLoginHistory.keepCount", 100), source.getInt("job.deleteLoginHistory.daysToExpire", 90)))
        }
      }
    }
    // The expired temporary attachments are removed at an interval too.
    every(source.getInt("backlog.temporaryAttachment.cleanupIntervalMinutes", 10))(temporaryAttachmentApplicationService.cleanup())
    every(source.getInt("job.optimizePageIndex.intervalMinutes", 60))(optimizingPageIndexApplicationService.optimize())
  }

  /**
   * The first run comes one interval after start, and each later run comes one interval after the
   * previous run ends.
   */
  private def every(minutes: Int)(queue: => Unit): Unit =
    scheduler.scheduleWithFixedDelay(() => queue, minutes.toLong, minutes.toLong, TimeUnit.MINUTES)

  /** Starts every queued entry whose job has a free permit; the others wait for the next poll. */
  def runQueued(): Unit = {
    // allQueued returns a Future, so runQueued returns before any entry has started.
    implicit val io = ioContextProvider.get()
    jobQueueRepository.allQueued().foreach(_.foreach { queue =>
      jobs.get(queue.name) match {
        case None =>
          logger.error(s"No job named ${queue.name}")
          // An entry with an unknown name is marked failed, so later polls do not pick it up
          // again.
          jobQueueRepository.updateStatus(queue, JobQueueStatus.FinishedFailure)
        // tryAcquire does not block. When no permit is free, the entry falls to the last case and
        // stays queued.
        case Some(job) if permits(queue.name).tryAcquire() =>
          jobQueueRepository.updateStatus(queue, JobQueueStatus.Running)
          // execute returns a Future, which is flattened. An exception thrown by execute itself
          // also ends in Failure.
          Future(job.execute(queue.context)).flatten.onComplete { result =>
            // The permit is released before the status is written, so the next poll can start
            // another run of this job.
            permits(queue.name).release()
            result match {
              case Success(_) => jobQueueRepository.updateStatus(queue, JobQueueStatus.FinishedSuccess)
              case Failure(e) =>
                logger.error(s"Job ${queue.name} failed: ${queue.context}", e)
                jobQueueRepository.updateStatus(queue, JobQueueStatus.FinishedFailure)
            }
          }
        // Left queued for the next poll.
        case Some(_) => ()
      }
    })
  }
}
