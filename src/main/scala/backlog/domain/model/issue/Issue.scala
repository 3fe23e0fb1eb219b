package backlog.domain.model.issue

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.{ CategoryId, IssueTypeId, ProjectId, ProjectRepository, Status, VersionId }
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class IssueId(value: Int) {
  override def toString: String = value.toString
}

case class IssueKey(projectKey: String, keyId: Int) {
  override def toString: String = s"$projectKey-$keyId"
}

case class Issue(
    id: IssueId,
    projectId: ProjectId,
    issueKey: IssueKey,
    summary: String,
    issueTypeId: IssueTypeId,
    statusId: Status = Status.Open,
    categoryIds: List[CategoryId] = Nil,
    versionIds: List[VersionId] = Nil,
    milestoneIds: List[VersionId] = Nil,
    createdUserId: Option[UserId] = None,
    created: ZonedDateTime = Now.zonedDateTime,
    updated: ZonedDateTime = Now.zonedDateTime,
    deleted: Boolean = false
) {
  def keyId: Int = issueKey.keyId

  def status: Status = statusId
}

@Singleton
class IssueRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val issues = new Table[IssueId, Issue](_.id)

  private def inSpace(spaceId: SpaceId)(issue: Issue) =
    projectRepository.projects.find(_.id == issue.projectId).exists(_.spaceId == spaceId)

  /** An all-digit string is an issue id, any other an issue key such as "KEY-12"; both only within the space. */
  def issueOfIdOrKey(spaceId: SpaceId, issueIdOrKey: String, attribute: Boolean)(implicit io: IOContext): Future[Issue] =
    issues.one(s"No such issue: $issueIdOrKey") { i =>
      !i.deleted && inSpace(spaceId)(i) &&
      (if (issueIdOrKey.forall(_.isDigit)) i.id.toString == issueIdOrKey else i.issueKey.toString == issueIdOrKey)
    }

  def issueOfId(issueId: IssueId, attribute: Boolean = false, withDeleted: Boolean = false)(implicit io: IOContext): Future[Issue] =
    issues.one(s"No such issue: $issueId")(i => i.id == issueId && (withDeleted || !i.deleted))

  def countIssuesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    Future.successful(issues.filter(i => !i.deleted && inSpace(spaceId)(i)).size.toLong)

  /** The project's newest issues, at most limit; closed ones only when isClosed. */
  def recentlyCreatedIssues(projectId: ProjectId, limit: Int, isClosed: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future.successful(
      issues.filter(i => i.projectId == projectId && !i.deleted && (isClosed || i.statusId != Status.Closed)).sortBy(-_.id.value).take(limit))

  def allIssuesOfId(ids: List[IssueId], withClosed: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future.successful(issues.filter(i => ids.contains(i.id) && !i.deleted && (withClosed || i.statusId != Status.Closed)))

  /** Removes at most limit issues of the project; returns how many. */
  def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int] = {
    val ids = issues.filter(_.projectId == projectId).take(limit).map(_.id).toSet
    issues.remove(i => ids(i.id))
    Future.successful(ids.size)
  }
}
