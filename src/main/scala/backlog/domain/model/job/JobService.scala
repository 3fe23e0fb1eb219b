package backlog.domain.model.job

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.activity.ProjectActivity
import backlog.support.IOContextProvider

/**
 * Puts jobs on the queue; the worker runs them. Queueing does not wait for the run.
 */
@Singleton
class JobService @Inject() (ioContextProvider: IOContextProvider, jobQueueRepository: JobQueueRepository) {

  def queueJob(name: String, jobContext: JobContext): Unit =
    jobQueueRepository.add(name, jobContext)(ioContextProvider.get())

  /** Webhooks are registered with the webhook API, which this service does not serve yet: none subscribes. */
  def queueRequestWebhookJob(activity: ProjectActivity): Unit = ()
}
