package backlog.domain.model.activity

import java.time.ZonedDateTime

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.{ AttachmentId, Comment, Issue, IssueId }
import backlog.domain.model.project.{ ProjectId, Version }
import backlog.domain.model.pullrequest.{ PullRequestComment, PullRequestId }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{ User, UserId }
import backlog.domain.model.time.Now
import backlog.domain.model.wiki.WikiAttachmentId

case class ProjectActivityId(value: Int) {
  override def toString: String = value.toString
}

case class GitRepositorySnapshot(id: GitRepositoryId, name: String, description: Option[String])

/** What an activity is about; the ids of its members and files are Nil unless it carries some. */
sealed trait ProjectActivityContent {
  def editMemberIds: List[UserId]                = Nil
  def attachmentIds: List[AttachmentId]          = Nil
  def wikiAttachmentIds: List[WikiAttachmentId]  = Nil
  def sharedFilesIds: List[SharedFileId]         = Nil
}

case class ProjectActivityIssueCreatedContent(id: IssueId, keyId: Int, summary: String) extends ProjectActivityContent

/** A deleted issue keeps its key but has no summary. */
case class ProjectActivityIssueDeletedContent(id: IssueId, keyId: Int) extends ProjectActivityContent

case class ProjectActivityIssueContent(id: IssueId, keyId: Int, summary: String, comment: Option[Comment]) extends ProjectActivityContent

case class ProjectActivityPullRequestContent(id: PullRequestId, number: Int, summary: String, repository: GitRepositorySnapshot,
                                             comment: Option[PullRequestComment]) extends ProjectActivityContent

case class ProjectActivityProjectUserContent(users: List[User]) extends ProjectActivityContent {
  override def editMemberIds: List[UserId] = users.map(_.id)
}

/** Consecutive member changes of one project, shown as one. */
case class ProjectActivityGroupedEditMemberContent(groupProjectActivities: List[ProjectActivity], users: List[User])
    extends ProjectActivityContent {
  override def editMemberIds: List[UserId] = users.map(_.id)
}

case class ProjectActivityVersionContent(id: Int, name: String) extends ProjectActivityContent

case class ProjectActivityVersionUpdatedContent(id: Int, before: String, after: String) extends ProjectActivityContent

case class ProjectActivity(
    id: ProjectActivityId,
    projectId: ProjectId,
    relatedProjectIds: List[ProjectId],
    activityType: ActivityType,
    content: ProjectActivityContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updated: ZonedDateTime
)

object ProjectActivity {
  private def of(projectId: ProjectId, activityType: ActivityType, content: ProjectActivityContent, by: Option[UserId]) = {
    val now = Now.zonedDateTime
    ProjectActivity(ProjectActivityId(0), projectId, List(projectId), activityType, content, by, now, now)
  }

  private def issueContent(issue: Issue, comment: Option[Comment]) = ProjectActivityIssueContent(issue.id, issue.keyId, issue.summary, comment)

  /** notified: the users notified of the new issue. */
  def issueCreated(issue: Issue, notified: List[User]): ProjectActivity =
    of(issue.projectId, ActivityType.IssueCreated, ProjectActivityIssueCreatedContent(issue.id, issue.keyId, issue.summary), issue.createdUserId)

  def issueUpdated(old: Issue, updated: Issue, comment: Option[Comment], notified: List[User]): ProjectActivity =
    of(updated.projectId, ActivityType.IssueUpdated, issueContent(updated, comment), updated.updatedUserId)

  def issueCommented(issue: Issue, notified: List[User], comment: Comment): ProjectActivity =
    of(issue.projectId, ActivityType.IssueCommented, issueContent(issue, Some(comment)), comment.createdUserId)

  def issueDeleted(issue: Issue, by: Option[UserId]): ProjectActivity =
    of(issue.projectId, ActivityType.IssueDeleted, ProjectActivityIssueDeletedContent(issue.id, issue.keyId), by)

  def issueAddNotify(issue: Issue, comment: Comment): ProjectActivity =
    of(issue.projectId, ActivityType.IssueAddNotify, issueContent(issue, Some(comment)), comment.createdUserId)

  def projectUserAdded(projectId: ProjectId, users: List[User], createdUser: Option[User], by: Option[UserId]): ProjectActivity =
    of(projectId, ActivityType.ProjectUserAdded, ProjectActivityProjectUserContent(users), by)

  def projectUserDeleted(projectId: ProjectId, users: List[User], by: Option[UserId]): ProjectActivity =
    of(projectId, ActivityType.ProjectUserDeleted, ProjectActivityProjectUserContent(users), by)

  def versionCreated(version: Version): ProjectActivity =
    of(version.projectId, ActivityType.VersionCreated, ProjectActivityVersionContent(version.id.value, version.name), version.createdUserId)

  def versionUpdated(old: Version, updated: Version): ProjectActivity =
    of(updated.projectId, ActivityType.VersionUpdated, ProjectActivityVersionUpdatedContent(updated.id.value, old.name, updated.name),
      updated.updatedUserId)

  def versionDeleted(version: Version, by: Option[UserId]): ProjectActivity =
    of(version.projectId, ActivityType.VersionDeleted, ProjectActivityVersionContent(version.id.value, version.name), by)
}
