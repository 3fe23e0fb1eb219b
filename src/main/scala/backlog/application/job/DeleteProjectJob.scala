/*
 * Deletes a project's data in stages through the job queue, one kind of data per run. Each run
 * reads the project id and the delete kind from its job context. Issues go first, then project
 * activities, and each run removes up to `limit` rows. A run that removes some rows re-queues the
 * same kind, and a run that removes none queues the next kind. The project row is removed last,
 * and no job follows it.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.activity.ProjectActivityRepository
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.job.{Job, JobContext, JobQueueId, JobService}
import backlog.domain.model.project.{ProjectId, ProjectRepository}
import backlog.support.{Contexts, IOContextProvider}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

object DeleteProjectJob {
  val name = "jp.co.nulab.backlog.job.DeleteProjectJob"

  // Parameters
  val PARAM_PROJECT_ID = "projectId"
  val PARAM_DELETE_KIND = "deleteKind"
  // delete kinds
  val DELETE_KIND_ISSUE = "issue"
  val DELETE_KIND_PROJECT_ACTIVITY = "projectActivity"
  val DELETE_KIND_PROJECT = "project"

  /**
   * Builds the context for one stage with an undefined queue id. The project id is stored as a
   * string, which `execute` reads back with `parameterAsInt`.
   */
  def createJobContext(projectId: ProjectId, kind: String): JobContext = {
    val parameters = Map(
      PARAM_PROJECT_ID -> projectId.toString,
      PARAM_DELETE_KIND -> kind
    )
    JobContext(JobQueueId.undefined, parameters, Map.empty)
  }
}

class DeleteProjectJob @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    jobService: JobService,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository,
    projectActivityRepository: ProjectActivityRepository
) extends Job
    with LazyLogging {
  import DeleteProjectJob._

  override val name: String = DeleteProjectJob.name

  /**
   * Job permits come from configuration, not from a fixed value.
   */
  override def permits: Int = configuration.job.deleteProjectJobPermits

  /**
   * Batch size for each run. For example, 45 issues are deleted in runs of 20, 20 and 5, and then
   * a fourth run removes 0 and queues the activity stage.
   */
  val limit = 20

  /**
   * The delete kind selects the stage, so one job name serves the whole chain.
   */
  override def execute(jobContext: JobContext): Future[Unit] = {
    logger.info(s"DeleteProjectJob start.$jobContext")
    val Some(projectId) =
      jobContext.parameterAsInt(PARAM_PROJECT_ID).map(ProjectId(_))
    val Some(kind) = jobContext.parameter(PARAM_DELETE_KIND)

    kind match {
      case DELETE_KIND_ISSUE             => deleteIssue(projectId)
      case DELETE_KIND_PROJECT_ACTIVITY  => deleteProjectActivity(projectId)
      case DELETE_KIND_PROJECT           => deleteProject(projectId)
    }
  }

  private def deleteIssue(projectId: ProjectId): Future[Unit] = {
    implicit val io = ioContextProvider.get()
    logger.debug(s"Deleting $limit Issues.")
    // The count of removed rows decides what comes next: 0 means no issues are left, so the
    // activity stage is queued. The map runs on `contexts.appOperations`, and the returned future
    // completes only after the next job is queued.
    issueRepository.removeByProjectId(projectId, limit).map {
      case 0 =>
        queueDeleteProjectActivityJob(projectId)
      case n =>
        logger.info(s"Deleted $n issues.")
        queueDeleteIssueJob(projectId)
    }(contexts.appOperations)
  }

  private def deleteProjectActivity(projectId: ProjectId): Future[Unit] = {
    implicit val io = ioContextProvider.get()
    logger.debug(s"Deleting $limit ProjectActivities.")
    // Same pattern as `deleteIssue`, except that reaching 0 queues the final project-removal
    // stage.
    projectActivityRepository.removeByProjectId(projectId, limit).map {
      case 0 =>
        queueDeleteProjectJob(projectId)
      case n =>
        logger.info(s"Deleted $n ProjectActivities.")
        queueDeleteProjectActivityJob(projectId)
    }(contexts.appOperations)
  }

  private def deleteProject(projectId: ProjectId): Future[Unit] = {
    implicit val io = ioContextProvider.get()
    logger.debug("Deleting a Project.")
    // `f` is returned unchanged, so a removal failure reaches the caller, and the log runs only on
    // success.
    val f = projectRepository.remove(projectId)
    f.foreach { _ =>
      logger.info("Deleted a Project.")
    }(contexts.appOperations)
    f
  }

  private def queueDeleteIssueJob(projectId: ProjectId): Unit = {
    val context =
      DeleteProjectJob.createJobContext(projectId, DELETE_KIND_ISSUE)
    jobService.queueJob(DeleteProjectJob.name, context)
  }

  private def queueDeleteProjectActivityJob(projectId: ProjectId): Unit = {
    val context = DeleteProjectJob.createJobContext(projectId, DELETE_KIND_PROJECT_ACTIVITY)
    jobService.queueJob(DeleteProjectJob.name, context)
  }

  private def queueDeleteProjectJob(projectId: ProjectId): Unit = {
    val context =
      DeleteProjectJob.createJobContext(projectId, DELETE_KIND_PROJECT)
    jobService.queueJob(DeleteProjectJob.name, context)
  }
}
