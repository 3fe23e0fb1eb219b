/*
 * Holds what the project home page shows and works out the issue count for each status and whether
 * any milestone is archived. These values are computed once, when the case class is built, from
 * the lists passed in, so the page reads plain fields.
 */
package backlog.application.web.project

import java.awt.Point

import backlog.application.api.activity.ProjectActivityJson
import backlog.application.web.common._
import backlog.domain.model.project.{ CategoryCount, Project, ProjectTheme, Status, StatusCount, StatusCountLike, Version, VersionCount }

case class ViewProjectContents(
  headerDto: HeaderDto,
  projectNavDto: NewProjectNavDto,
  projectHeaderDto: ProjectHeaderDto,
  projectTheme: ProjectTheme,
  project: Project,
  statusCounts: List[StatusCount],
  milestoneCounts: List[VersionCount],
  categoryCounts: List[CategoryCount],
  burndownChartVersions: List[Version],
  latestUpdatedDisableTypes: List[Int],
  activities: List[ProjectActivityJson],
  calendarUrl: String)
    extends ProjectPageContents with StatusCountLike {

  override val currentProjectNavItem: String = "home"
  override val viewProjectPage: Boolean = true
  override val pageCssName: Option[String] = Some("ProjectHome")

  /**
   * Uses the first entry whose status matches, and a status missing from statusCounts gives 0; for
   * example, a list holding only Open=3 gives countOpen 3 and countProgress 0.
   */
  val countOpen: Int = statusCounts.find(_.status == Status.Open).map(_.count).getOrElse(0)
  val countProgress: Int = statusCounts.find(_.status == Status.InProgress).map(_.count).getOrElse(0)
  val countResolved: Int = statusCounts.find(_.status == Status.Resolved).map(_.count).getOrElse(0)
  val countClosed: Int = statusCounts.find(_.status == Status.Closed).map(_.count).getOrElse(0)

  val burndownChartSmallSize = new Point(270, 220)

  /**
   * False for an empty milestone list, and true as soon as one entry is archived.
   */
  val hasArchivedVersion: Boolean = milestoneCounts.exists(_.archived)

  def findIssueByFixedVersionQueryString(id: Int): String = ""

  def findIssueByCategoryQueryString(id: Int): String = ""

  val lastUpdatedDisableTypesText = ""

}
