/*
 * Checks and stores the projects of a space. addProject and updateProject build a Project from
 * optional arguments and pass it through validate, and only a project that passes reaches
 * ProjectRepository. Validation first reads the space's projects with FlagQuery.Both, so a key
 * clash is tested against them. Adding also makes the calling user a member through
 * ProjectUserRepository, using the id the repository returned. Deletion is handed to JobService as
 * a DeleteProjectJob and not done here.
 */
package backlog.domain.model.project

import javax.inject.{ Inject, Singleton }

import backlog.application.job.DeleteProjectJob
import backlog.domain.model.UserContext
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.error.{ ValidationError, ValidationException }
import backlog.domain.model.job.JobService
import backlog.support.{ FlagQuery, IOContext }

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class ProjectService @Inject() (projectRepository: ProjectRepository, projectUserRepository: ProjectUserRepository, jobService: JobService) {

  /**
   * A key is an upper-case letter followed by 1 to 24 upper-case letters, digits or underscores,
   * so 2 to 25 characters in all: "AB" passes, while "A" and "ab1" fail. String.matches tests the
   * whole key, so the pattern needs no anchors.
   */
  val KeyPattern    = "[A-Z][A-Z0-9_]{1,24}"
  /**
   * Limit on the untrimmed name, so a name of 256 characters fails even if some of them are
   * spaces.
   */
  val NameMaxLength = 255

  /** The project when valid; a rule key that names no rule is an error too. */
  private def validate(project: Project, ruleKey: Option[String])(implicit io: IOContext, ec: ExecutionContext): Future[Project] =
    // The space's projects are loaded first because the duplicate-key test compares against them;
    // if this read fails, the returned Future fails too.
    projectRepository.allProjectsOfSpaceId(project.spaceId, FlagQuery.Both).flatMap { projects =>
      // Each field yields at most one error, and flatten drops the Nones, so every problem comes
      // back together in one ValidationException. The name is trimmed only for the blank test: a
      // 255-character name with leading spaces still passes.
      val errors = List(
        if (project.name.trim.isEmpty) Some(ValidationError("name", "err.required.name"))
        else if (project.name.length > NameMaxLength) Some(ValidationError("name", "err.stringlength.name", Seq(1, NameMaxLength)))
        else None,
        if (!project.projectKey.matches(KeyPattern)) Some(ValidationError("key", "err.invalid.projectKey"))
        else if (projects.exists(p => p.projectKey == project.projectKey && p.id != project.id))
          Some(ValidationError("key", "err.duplicate.projectKey"))
        else None,
        ruleKey.filter(TextFormattingRule.fromKey(_).isEmpty).map(_ => ValidationError("textFormattingRule", "err.invalid.textFormattingRule"))
      ).flatten
      // On success the project is returned unchanged; validation never alters it.
      if (errors.isEmpty) Future.successful(project) else Future.failed(ValidationException(errors))
    }

  /** Adds the project with the caller as its first member. */
  def addProject(name: String,
                 key: String,
                 chartEnabled: Option[Boolean],
                 useResolvedForChart: Option[Boolean],
                 subtaskingEnabled: Option[Boolean],
                 projectLeaderCanEditProjectLeader: Option[Boolean],
                 wikiTreeViewEnable: Option[Boolean],
                 textFormattingRule: Option[String])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Project] = {
    // The single chartEnabled argument sets both Gantt and burndown. Absent options default to
    // false, except the wiki tree view, which defaults to true. An unknown rule key becomes None
    // here, but validate still sees the raw key and rejects it.
    val project = Project(
      ProjectId(0), ctx.space.id, key, name,
      useGantt = chartEnabled.getOrElse(false),
      useBurndown = chartEnabled.getOrElse(false),
      useResolvedForChart = useResolvedForChart.getOrElse(false),
      useParentChildIssue = subtaskingEnabled.getOrElse(false),
      useWikiTreeView = wikiTreeViewEnable.getOrElse(true),
      projectSetting = Some(ProjectSetting(projectLeaderCanEditProjectLeader.getOrElse(false))),
      textFormattingRule = textFormattingRule.flatMap(TextFormattingRule.fromKey)
    )
    // The steps run in order, so nothing is stored if validation fails. The membership row uses
    // added.id, the id the repository returned, not the id of the built project.
    for {
      valid <- validate(project, textFormattingRule)
      added <- projectRepository.add(valid)
      // The creator joins with administrator left false, so they are not a project leader.
      _     <- projectUserRepository.add(ProjectUser(added.id, ctx.user, updatedUserId = Some(ctx.user.id)))
    } yield added
  }

  /** A None argument leaves its field unchanged. */
  def updateProject(project: Project,
                    newName: Option[String],
                    newKey: Option[String],
                    newChartEnabled: Option[Boolean],
                    newUseResolvedForChart: Option[Boolean],
                    newSubtaskingEnabled: Option[Boolean],
                    newProjectLeaderCanEditProjectLeader: Option[Boolean],
                    newWikiTreeViewEnabled: Option[Boolean],
                    newTextFormattingRule: Option[String],
                    newArchived: Option[Boolean])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Project] = {
    // newChartEnabled sets Gantt and burndown together. A rule key that names no rule maps to None
    // and falls back to the old rule, but validate is given the raw key and fails the update, so
    // the old rule is never kept silently.
    val updated = project.copy(
      name = newName.getOrElse(project.name),
      projectKey = newKey.getOrElse(project.projectKey),
      useGantt = newChartEnabled.getOrElse(project.useGantt),
      useBurndown = newChartEnabled.getOrElse(project.useBurndown),
      useResolvedForChart = newUseResolvedForChart.getOrElse(project.useResolvedForChart),
      useParentChildIssue = newSubtaskingEnabled.getOrElse(project.useParentChildIssue),
      projectSetting = newProjectLeaderCanEditProjectLeader.map(ProjectSetting).orElse(project.projectSetting),
      useWikiTreeView = newWikiTreeViewEnabled.getOrElse(project.useWikiTreeView),
      textFormattingRule = newTextFormattingRule.flatMap(TextFormattingRule.fromKey).orElse(project.textFormattingRule),
      archived = newArchived.getOrElse(project.archived)
    )
    // The copy keeps the project's id, so validate does not count the project's own key as a
    // duplicate.
    validate(updated, newTextFormattingRule).flatMap(projectRepository.update)
  }

  /**
   * Queues the deletion of the project's issues, then its activities, then the project itself;
   * returns the project as it was.
   */
  def deleteProject(project: Project)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Project] = {
    // The job is queued with the issue-deletion kind, and the project is returned at once; the
    // returned Future does not depend on the queueing call.
    jobService.queueJob(DeleteProjectJob.name, DeleteProjectJob.createJobContext(project.id, DeleteProjectJob.DELETE_KIND_ISSUE))
    Future.successful(project)
  }

  /** A space whose licence is active may add projects. */
  def canAddProject(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Boolean] =
    // A licence whose active flag is absent counts as inactive.
    Future.successful(ctx.licence.active.getOrElse(false))
}
