/*
 * Builds the ViewProjectContents for a project's home page from the current user's context. The
 * activity count and the disabled activity groups are read first, from the user setting or else
 * from a cookie. They are turned into an ActivityQuery before any repository is called. The DTOs,
 * counts, milestones and activities are then fetched one after another in a Future chain.
 * Milestone and category entries with id -1 are relabelled before the page contents are assembled.
 */
package backlog.application.web.project

import java.time.LocalDate
import javax.inject.{ Inject, Singleton }

import backlog.application.api.activity.ProjectActivityJsonFactory
import backlog.application.web.activity.ActivityQuery
import backlog.application.web.common.{ HeaderDtoFactory, NewProjectNavDtoFactory, ProjectHeaderDtoFactory }
import backlog.domain.model.{ BacklogUrl, UserContext }
import backlog.domain.model.activity.{ ActivityType, ProjectActivityRepository }
import backlog.domain.model.project.{ CategoryCountRepository, Project, ProjectTheme, ProjectThemeRepository, StatusCountRepository, VersionCountRepository, VersionRepository }
import backlog.support.{ IOContext, Order }

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.control.Exception

@Singleton
class ViewProjectContentsFactory @Inject()(headerDtoFactory: HeaderDtoFactory,
                                           newProjectNavDtoFactory: NewProjectNavDtoFactory,
                                           projectHeaderDtoFactory: ProjectHeaderDtoFactory,
                                           projectThemeRepository: ProjectThemeRepository,
                                           statusCountRepository: StatusCountRepository,
                                           versionCountRepository: VersionCountRepository,
                                           categoryCountRepository: CategoryCountRepository,
                                           versionRepository: VersionRepository,
                                           projectActivityRepository: ProjectActivityRepository,
                                           projectActivityPayloadMapper: ProjectActivityJsonFactory) {
  /**
   * These codes are matched against the integers parsed from the disabled-types text; each code
   * switches off one group in targetActivityTypes.
   */
  val LAST_UPDATED_TYPES_ISSUE = 0
  val LAST_UPDATED_TYPES_WIKI = 1
  val LAST_UPDATED_TYPES_FILE = 2
  val LAST_UPDATED_TYPES_SVN = 3
  val LAST_UPDATED_TYPES_GIT = 4

  val LAST_UPDATED_TYPES_PROJECT = 5

  /**
   * The number of days subtracted from today to get reverseBufferDate, the second date passed when
   * choosing the burndown milestones.
   */
  val ACTIVE_MILESTONE_END_BUFFER_DATE = 1

  val defaultLastUpdatedNum = 50

  /**
   * Any resolved count outside this list falls back to defaultLastUpdatedNum.
   */
  val allowedLastUpdatedNum = List(50, 100, 200)

  def create(project: Project)(implicit ctx: UserContext,
                               io: IOContext,
                               ec: ExecutionContext): Future[ViewProjectContents] = {
    val user = ctx.user
    val latestUpdatedDisableTypes = resolveLatestUpdatedDisableTypes()
    val activityTypes =
      ActivityType.extractValidActivityType(targetActivityTypes(latestUpdatedDisableTypes), user.role)

    val query = ActivityQuery(
      activityTypes,
      None,
      None,
      Order.Descending,
      resolveLastUpdatedNum())

    val startDate: LocalDate = ctx.space.today
    val reverseBufferDate: LocalDate = startDate.minusDays(ACTIVE_MILESTONE_END_BUFFER_DATE)

    // Each generator runs inside the flatMap of the one before it, so the calls run in order, not
    // in parallel. The first failed Future fails the whole result.
    for {
      headerDto <- headerDtoFactory.create
      projectNavDto <- newProjectNavDtoFactory.create(project.id)
      projectHeaderDto <- projectHeaderDtoFactory.create(project.id, user)
      projectTheme <- projectThemeRepository.optProjectThemeOfProject(project.id).map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
      statusCounts <- statusCountRepository.allStatusCountsOfProject(project.id)
      milestoneCounts <- versionCountRepository.allVersionCountsOfProject(project.id)
      categoryCounts <- categoryCountRepository.allCategoryCountsOfProject(project.id)
      burndownChartVersions <- versionRepository.allActiveMilestonesOfProject(project.id, startDate, reverseBufferDate)
      // The activity types are limited twice, by the query built above and by availableActivities
      // for the user's role.
      activities <- projectActivityRepository.allGroupedActivitiesOfProject(project.id, ActivityType.availableActivities(user.role), query)
      activityPayload <- projectActivityPayloadMapper.create(activities)
    } yield
      ViewProjectContents(
        headerDto,
        projectNavDto,
        projectHeaderDto,
        projectTheme,
        project,
        statusCounts,
        // entries with id -1 get the localized "not set" label
        milestoneCounts.map { v =>
          // copy keeps the entry's count fields and replaces only the name with the localized
          // label.
          if (v.id != -1) v else v.copy(name = ctx.messages("lbl.notSet.milestone"))
        },
        categoryCounts.map { v =>
          if (v.id != -1) v else v.copy(name = ctx.messages("lbl.notSet.category"))
        },
        burndownChartVersions,
        latestUpdatedDisableTypes,
        activityPayload,
        BacklogUrl.milestoneCalendarUrl(ctx.baseUrl, project, ctx.userSetting.privateAddressKey)
      )

  }

  private def resolveLastUpdatedNum()(implicit ctx: UserContext,
                                      io: IOContext,
                                      ec: ExecutionContext): Int = {
    // A stored user setting takes priority over the "lun" cookie. For example, no setting and
    // cookie "100" gives 100, while cookie "abc" fails toInt and gives 50.
    val num = ctx.userSetting.lastUpdatedNum match {
      case Some(n) => n
      case None =>
        ctx.cookieValues
          .get("lun")
          .flatMap { c =>
            Exception.allCatch[Int].opt(c.toInt)
          }
          .getOrElse(defaultLastUpdatedNum)
    }

    // Values that parse but are not allowed are also reset; for example, cookie "75" gives 50.
    if (allowedLastUpdatedNum.contains(num)) num else defaultLastUpdatedNum
  }

  private def resolveLatestUpdatedDisableTypes()(implicit ctx: UserContext,
                                                 io: IOContext,
                                                 ec: ExecutionContext): List[Int] = {
    // The user setting takes priority over the "ludt" cookie, and with neither the text is empty
    // and no groups are disabled.
    val text = ctx.userSetting.lastUpdatedDisabledTypes.getOrElse {
      ctx.cookieValues.getOrElse("ludt", "")
    }
    if (text.isEmpty) Nil
    else
      // If any comma-separated token fails to parse, the whole list becomes Nil and every group is
      // enabled. For example, "1,4" gives List(1, 4), but "1,x" or "1, 4" (toInt rejects the
      // space) gives Nil.
      Exception
        .allCatch[List[Int]]
        .opt { text.split(",").map(_.toInt).toList }
        .getOrElse(Nil)
  }

  /**
   * Joins the activity groups in a fixed order, leaving out each one whose code is present.
   * Unknown codes and duplicates have no effect. For example, List(1, 4) keeps the issue, file,
   * svn and project-user types.
   */
  private def targetActivityTypes(disableTypes: List[Int]): List[ActivityType] = {
    (if (disableTypes.contains(LAST_UPDATED_TYPES_ISSUE)) List.empty
     else ActivityType.issueActivityTypes) ++
      (if (disableTypes.contains(LAST_UPDATED_TYPES_WIKI)) List.empty
       else ActivityType.wikiActivityTypes) ++
      (if (disableTypes.contains(LAST_UPDATED_TYPES_FILE)) List.empty
       else ActivityType.fileActivityTypes) ++
      (if (disableTypes.contains(LAST_UPDATED_TYPES_SVN)) List.empty
       else ActivityType.svnActivityTypes) ++
      (if (disableTypes.contains(LAST_UPDATED_TYPES_GIT)) List.empty
       else ActivityType.gitActivityTypes) ++
      (if (disableTypes.contains(LAST_UPDATED_TYPES_PROJECT)) List.empty
       else ActivityType.projectUserActivityTypes)
  }

}
