package backlog.domain.model.job

import javax.inject.{ Inject, Singleton }

import backlog.application.job.{ IndexingIssueJob, RequestWebhookJob }
import backlog.domain.model.activity.ProjectActivity
import backlog.domain.model.issue.IssueId
import backlog.domain.model.webhook.WebhookRepository
import backlog.support.{ Contexts, IOContextProvider }

/**
 * Puts jobs on the queue; the worker runs them. Queueing does not wait for the run.
 */
@Singleton
class JobService @Inject() (contexts: Contexts, ioContextProvider: IOContextProvider, jobQueueRepository: JobQueueRepository,
    webhookRepository: WebhookRepository) {
  import contexts.appOperations

  def queueJob(name: String, jobContext: JobContext): Unit =
    jobQueueRepository.add(name, jobContext)(ioContextProvider.get())

  def queueIndexingIssueJob(issueId: IssueId): Unit = queueJob(IndexingIssueJob.name, IndexingIssueJob.createJobContext(issueId))

  /** One webhook job for each webhook of the activity's project that takes all events or the activity's type. */
  def queueRequestWebhookJob(activity: ProjectActivity): Unit =
    webhookRepository.allWebhookOfProject(activity.projectId)(ioContextProvider.readOnly()).foreach {
      _.filter(_.subscribes(activity.activityType)).foreach { webhook =>
        queueJob(RequestWebhookJob.name, RequestWebhookJob.createJobContext(webhook.id, activity.id))
      }
    }
}
