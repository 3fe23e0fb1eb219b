/*
 * Defines the fixed issue status, priority and resolution values, and counts a project's
 * non-deleted issues per status, per version and per category. Each count repository filters the
 * issue table to the project, skips deleted issues, and then counts per value. Version and
 * category lists end with a -1 entry that counts issues carrying none.
 */
package backlog.domain.model.project

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.issue.IssueRepository
import backlog.support.IOContext

import scala.concurrent.Future

/**
 * Each status carries a numeric id, and apply maps an id back to its status.
 */
sealed abstract class Status(val id: Int) {
  /** The statuses an issue of this status may be switched to. */
  def availableStatus: List[Status] = Status.values.filterNot(_ == this)
}

object Status {
  case object Open       extends Status(1)
  case object InProgress extends Status(2)
  case object Resolved   extends Status(3)
  case object Closed     extends Status(4)

  val values: List[Status] = List(Open, InProgress, Resolved, Closed)

  /**
   * An unknown id throws instead of returning an Option.
   */
  def apply(id: Int): Status = values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such status: $id"))

  /** The status of a new issue. */
  val Created: Status = Open
}

case class StatusCount(status: Status, count: Int)

trait StatusCountLike {
  def statusCounts: List[StatusCount]
}

/** Issues of one version (id -1: of none). */
case class VersionCount(id: Int, name: String, archived: Boolean, count: Int)

/** Issues of one category (id -1: of none). */
case class CategoryCount(id: Int, name: String, count: Int)

@Singleton
class StatusCountRepository @Inject() (issueRepository: IssueRepository) {
  def allStatusCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[StatusCount]] = {
    val issues = issueRepository.issues.filter(i => i.projectId == projectId && !i.deleted)
    // One entry for each status, in the order of values, including statuses with zero issues.
    Future.successful(Status.values.map(s => StatusCount(s, issues.count(_.statusId == s))))
  }
}

@Singleton
class VersionCountRepository @Inject() (issueRepository: IssueRepository, versionRepository: VersionRepository) {
  def allVersionCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[VersionCount]] = {
    val issues = issueRepository.issues.filter(i => i.projectId == projectId && !i.deleted)
    // Versions come in the order versionRepository.inOrder gives.
    val versions = versionRepository.inOrder(projectId)
    // An issue in two versions is counted under both; the trailing -1 entry counts only issues
    // with no version.
    Future.successful(
      versions.map(v => VersionCount(v.id.value, v.name, v.archived, issues.count(_.milestoneIds.contains(v.id)))) :+
        VersionCount(-1, "", archived = false, issues.count(_.milestoneIds.isEmpty)))
  }
}

@Singleton
class CategoryCountRepository @Inject() (issueRepository: IssueRepository, categoryRepository: CategoryRepository) {
  def allCategoryCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[CategoryCount]] = {
    val issues = issueRepository.issues.filter(i => i.projectId == projectId && !i.deleted)
    // Categories keep table order; an issue in several categories counts in each, and the -1 entry
    // counts those with none.
    Future.successful(
      categoryRepository.categories.filter(_.projectId == projectId).map(c => CategoryCount(c.id.value, c.name, issues.count(_.categoryIds.contains(c.id)))) :+
        CategoryCount(-1, "", issues.count(_.categoryIds.isEmpty)))
  }
}

sealed abstract class Priority(val id: Int)

object Priority {
  case object High   extends Priority(2)
  case object Normal extends Priority(3)
  case object Low    extends Priority(4)

  val values: List[Priority] = List(High, Normal, Low)

  /**
   * An unknown id throws.
   */
  def apply(id: Int): Priority = values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such priority: $id"))
}

sealed abstract class Resolution(val id: Int)

object Resolution {
  case object Fixed      extends Resolution(0)
  case object WontFix    extends Resolution(1)
  case object Invalid    extends Resolution(2)
  case object Duplicate  extends Resolution(3)
  case object CannotRepro extends Resolution(4)

  val values: List[Resolution] = List(Fixed, WontFix, Invalid, Duplicate, CannotRepro)

  /**
   * An unknown id throws.
   */
  def apply(id: Int): Resolution = values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such resolution: $id"))
}
