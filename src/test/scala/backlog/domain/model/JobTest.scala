/*
 * Checks, through a TestApp, what jobs and settings changes do to stored rows. Deleting an issue
 * type moves its issues to a substitute, deleting a project runs DeleteProjectJob in stages, and
 * the clean-up jobs for the job queue and login history remove only the expired rows. Project and
 * issue type deletion are started through HTTP calls, while the clean-up jobs are executed
 * directly and awaited. Issues are put straight into the repository table through a plain
 * IOContext, and each test gets a fresh app holding project DEMO.
 */
package backlog.domain.model

import java.time.ZonedDateTime

import backlog.application.job.{ DeleteJobQueueJob, DeleteLoginHistoryJob, DeleteProjectJob }
import backlog.domain.model.activity.ProjectActivityRepository
import backlog.domain.model.issue.{ Issue, IssueId, IssueKey, IssueRepository }
import backlog.domain.model.job.{ JobQueueRepository, JobQueueStatus }
import backlog.domain.model.project._
import backlog.domain.model.space.{ LoginHistory, LoginHistoryRepository, UserRepository }
import backlog.server.TestApp
import backlog.support.{ IOContextProvider, PaginationQuery }
import org.junit.Assert._
import org.junit.{ After, Test }

/** The queued jobs and the settings rules that change stored issues. */
class JobTest {
  val app = new TestApp
  import app.{ admin, call }
  private implicit val io = app(classOf[IOContextProvider]).get()
  private val issues      = app(classOf[IssueRepository]).issues

  call("POST", "/api/v2/projects", "name=Demo&key=DEMO", admin)
  /**
   * The first project created in a fresh app gets id 1.
   */
  private val projectId = ProjectId(1)

  /**
   * Issues get ids 1 to n and keys DEMO-1 to DEMO-n, all of the given type.
   */
  private def addIssues(n: Int, issueType: IssueTypeId) =
    (1 to n).foreach(i => issues.put(Issue(IssueId(i), projectId, IssueKey("DEMO", i), s"issue $i", issueType)))

  @After def stop(): Unit = app.stop()

  @Test def deletingAnIssueTypeMovesItsIssuesToTheSubstitute(): Unit = {
    def add(name: String) = call("POST", "/api/v2/projects/DEMO/issueTypes", s"name=$name&color=%23e30000", admin).json.get("data").get("id").get("value").asInt
    val (bug, task) = (add("Bug"), add("Task"))
    addIssues(3, IssueTypeId(bug))
    assertEquals(200, call("DELETE", s"/api/v2/projects/DEMO/issueTypes/$bug", s"substituteIssueTypeId=$task", admin).status)
    assertEquals(List.fill(3)(IssueTypeId(task)), issues.all.map(_.issueTypeId))
    assertEquals(404, call("GET", s"/api/v2/projects/DEMO/issueTypes/$bug", headers = admin).status)
  }

  @Test def deletingAProjectRemovesIssuesInBatchesThenActivitiesThenTheProject(): Unit = {
    addIssues(45, IssueTypeId(1))
    call("POST", "/api/v2/projects/DEMO/versions", "name=v1", admin)
    call("DELETE", "/api/v2/projects/DEMO", headers = admin)
    // Deletion runs in queued jobs, so this waits until the project reads as 404.
    assertTrue(app.eventually(call("GET", "/api/v2/projects/DEMO", headers = admin).status == 404))
    assertEquals(Nil, issues.all)
    val activities = app(classOf[ProjectActivityRepository]).allActivitiesOfProject(projectId, activity.ActivityType.projectUserActivityTypes, PaginationQuery())
    assertEquals(Nil, app.await(activities))
    val runs = app(classOf[JobQueueRepository]).queues.filter(_.name == DeleteProjectJob.name)
    // For 45 issues the runs, in queue order, are four issue batches, then two activity runs, then
    // the project, as recorded in each run's deleteKind parameter.
    assertEquals(List("issue", "issue", "issue", "issue", "projectActivity", "projectActivity", "project"), runs.map(_.context.parameters("deleteKind")))
    assertTrue(runs.forall(_.status == JobQueueStatus.FinishedSuccess))
  }

  @Test def cleanUpJobsRemoveOnlyWhatExpired(): Unit = {
    val queues = app(classOf[JobQueueRepository])
    val old    = app.await(queues.add("old", DeleteJobQueueJob.createJobContext(7)))
    app.await(queues.updateStatus(old, JobQueueStatus.FinishedSuccess))
    // Backdates the finished old run by eight days while fresh stays at now; put with the same id
    // replaces the row.
    queues.queues.put(queues.queues.find(_.id == old.id).get.copy(updated = ZonedDateTime.now().minusDays(8)))
    val fresh = app.await(queues.add("fresh", DeleteJobQueueJob.createJobContext(7)))
    app.await(queues.updateStatus(fresh, JobQueueStatus.FinishedSuccess))
    app.await(app(classOf[DeleteJobQueueJob]).execute(DeleteJobQueueJob.createJobContext(7)))
    // Only the backdated run is removed; the clean-up's own execution is not queued, because it is
    // called directly.
    assertEquals(List("fresh"), queues.queues.all.map(_.name))

    val histories = app(classOf[LoginHistoryRepository])
    val user      = app.await(app(classOf[UserRepository]).userOfUserId("admin", space.SpaceId(1)))
    // Stores four logins, 20, 10, 5 and 1 days old.
    List(20, 10, 5, 1).foreach { days =>
      val history = LoginHistory.userLogin(user, None, None, None, None, None, None, None, None, None, None, None, None)
      app.await(histories.add(history.copy(updated = ZonedDateTime.now().minusDays(days))))
    }
    app.await(app(classOf[DeleteLoginHistoryJob]).execute(DeleteLoginHistoryJob.createJobContext(user.id, 3, 1)))
    // With arguments 3 and 1 the job leaves three of the four logins; with 1 and 8, two remain.
    assertEquals(3, histories.histories.all.size)
    app.await(app(classOf[DeleteLoginHistoryJob]).execute(DeleteLoginHistoryJob.createJobContext(user.id, 1, 8)))
    assertEquals(2, histories.histories.all.size)
  }
}
