package backlog.domain.model.job

import javax.inject.{ Inject, Singleton }

import backlog.application.job.IndexingIssueJob
import backlog.domain.model.activity.ProjectActivity
import backlog.domain.model.issue.IssueId
import backlog.support.IOContextProvider

/**
 * Puts jobs on the queue; the worker runs them. Queueing does not wait for the run.
 */
@Singleton
class JobService @Inject() (ioContextProvider: IOContextProvider, jobQueueRepository: JobQueueRepository) {

  def queueJob(name: String, jobContext: JobContext): Unit =
    jobQueueRepository.add(name, jobContext)(ioContextProvider.get())

  def queueIndexingIssueJob(issueId: IssueId): Unit = queueJob(IndexingIssueJob.name, IndexingIssueJob.createJobContext(issueId))

  /** Webhooks are registered with the webhook API, which this service does not serve yet: none subscribes. */
  def queueRequestWebhookJob(activity: ProjectActivity): Unit = ()
}
