/*
 * Models one recorded event of a project and the sealed family of contents that carry its details,
 * one shape per kind of event. Each factory in the companion picks the ActivityType, builds the
 * content from the domain objects and chooses the acting user. It then goes through of, which
 * fills in the fixed parts of the record. The contents' id lists default to empty, and only the
 * member and file contents fill one. The repository later gives each stored record its real id.
 */
package backlog.domain.model.activity

import java.time.ZonedDateTime

import backlog.domain.model.git.{ GitRepository, GitRepositoryId }
import backlog.domain.model.group.Group
import backlog.domain.model.issue.{ AttachmentId, Comment, CommentId, Issue, IssueId }
import backlog.domain.model.project.{ ProjectId, Version }
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestComment, PullRequestId }
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId }
import backlog.domain.model.space.{ User, UserId }
import backlog.domain.model.time.Now
import backlog.domain.model.wiki.{ Wiki, WikiAttachmentId, WikiId }

/**
 * toString prints the bare number, so ids read as plain integers inside messages such as the
 * repository's not-found error.
 */
case class ProjectActivityId(value: Int) {
  override def toString: String = value.toString
}

/**
 * A copy of a repository's id, name and description at the time of the activity; snapshot below
 * always leaves the description None.
 */
case class GitRepositorySnapshot(id: GitRepositoryId, name: String, description: Option[String])

/** A pushed commit as an activity tells it. */
case class Revision(id: String, comment: String)

/**
 * The comment a bulk update posted on one of its issues.
 */
case class MultiUpdateLinkComment(id: CommentId, content: String)

/**
 * One issue touched by a bulk update, with the comment it received there, if any.
 */
case class MultiUpdateLink(id: IssueId, keyId: Int, title: String, comment: Option[MultiUpdateLinkComment])

/**
 * One field changed by a bulk update, with its old and new values already turned into text.
 */
case class MultiUpdateChange(field: String, oldValue: String, newValue: String)

/** What an activity is about; the ids of its members and files are Nil unless it carries some. */
sealed trait ProjectActivityContent {
  /**
   * These lists let callers gather the users and shared files an activity refers to without
   * matching on each content type; only the project user, grouped member and file contents
   * override one.
   */
  def editMemberIds: List[UserId]                = Nil
  def attachmentIds: List[AttachmentId]          = Nil
  def wikiAttachmentIds: List[WikiAttachmentId]  = Nil
  def sharedFilesIds: List[SharedFileId]         = Nil
}

/**
 * Keeps the summary as it was at creation; updates, comments and notifications use
 * ProjectActivityIssueContent instead.
 */
case class ProjectActivityIssueCreatedContent(id: IssueId, keyId: Int, summary: String) extends ProjectActivityContent

/** A deleted issue keeps its key but has no summary. */
case class ProjectActivityIssueDeletedContent(id: IssueId, keyId: Int) extends ProjectActivityContent

/**
 * Shared by the update, comment and notify activities; comment is None only when an update was
 * recorded without one.
 */
case class ProjectActivityIssueContent(id: IssueId, keyId: Int, summary: String, comment: Option[Comment]) extends ProjectActivityContent

/**
 * Used by pull request creation, update and comment; comment is None for creation and set for the
 * other two.
 */
case class ProjectActivityPullRequestContent(id: PullRequestId, number: Int, summary: String, repository: GitRepositorySnapshot,
                                             comment: Option[PullRequestComment]) extends ProjectActivityContent

/**
 * Carries the users added or removed alike; the activity type tells which.
 */
case class ProjectActivityProjectUserContent(users: List[User]) extends ProjectActivityContent {
  override def editMemberIds: List[UserId] = users.map(_.id)
}

/** Consecutive member changes of one project, shown as one. */
case class ProjectActivityGroupedEditMemberContent(groupProjectActivities: List[ProjectActivity], users: List[User])
    extends ProjectActivityContent {
  /**
   * users is the distinct union of the members of every grouped activity, as built by the
   * repository's group, so a user added then removed appears once.
   */
  override def editMemberIds: List[UserId] = users.map(_.id)
}

/**
 * One bulk update across several issues: its reason, the issues it touched and the field changes
 * it applied.
 */
case class ProjectActivityIssueMultiUpdateContent(reason: String, link: Seq[MultiUpdateLink], changes: Seq[MultiUpdateChange])
    extends ProjectActivityContent

/** version: the page's version after the change. */
case class ProjectActivityWikiContent(id: WikiId, name: String, version: Int) extends ProjectActivityContent

case class ProjectActivityFileContent(id: SharedFileId, dir: String, name: String) extends ProjectActivityContent {
  /**
   * A file activity always refers to exactly one shared file, its own.
   */
  override def sharedFilesIds: List[SharedFileId] = List(id)
}

/**
 * revision is the Subversion revision number as a Long.
 */
case class ProjectActivitySvnContent(revision: Long, comment: String) extends ProjectActivityContent

/**
 * Built only by gitPushed; revisionCount is passed apart from revisions, so nothing here ties it
 * to revisions.size.
 */
case class ProjectActivityGitPushedContent(changeType: String, ref: String, repository: GitRepositorySnapshot, revisionCount: Int,
                                           revisionType: String, revisions: Seq[Revision]) extends ProjectActivityContent

case class ProjectActivityGitRepositoryCreatedContent(repository: GitRepositorySnapshot) extends ProjectActivityContent

/**
 * Added and deleted project groups share this content.
 */
case class ProjectActivityProjectGroupContent(groups: List[Group]) extends ProjectActivityContent

/**
 * id is the version's id value unwrapped to an Int, with the version's name when recorded.
 */
case class ProjectActivityVersionContent(id: Int, name: String) extends ProjectActivityContent

/**
 * before and after are the old and new names; versionUpdated fills them from the two versions it
 * is given.
 */
case class ProjectActivityVersionUpdatedContent(id: Int, before: String, after: String) extends ProjectActivityContent

/**
 * relatedProjectIds starts as just projectId, created and updated start equal, and createdUserId
 * is None when no acting user is known.
 */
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
  /**
   * Every factory goes through here: the id 0 is replaced by the repository's add with the next
   * id, relatedProjectIds holds only the project, and created and updated both take at, which is
   * the current time unless the caller passes one.
   */
  private def of(projectId: ProjectId, activityType: ActivityType, content: ProjectActivityContent, by: Option[UserId],
                 at: ZonedDateTime = Now.zonedDateTime) =
    ProjectActivity(ProjectActivityId(0), projectId, List(projectId), activityType, content, by, at, at)

  /**
   * The repository's own description is not copied, so the snapshot carries None.
   */
  private def snapshot(repository: GitRepository) = GitRepositorySnapshot(repository.id, repository.name, None)

  private def pullRequestContent(repository: GitRepository, pullRequest: PullRequest, comment: Option[PullRequestComment]) =
    ProjectActivityPullRequestContent(pullRequest.id, pullRequest.number, pullRequest.summary, snapshot(repository), comment)

  private def issueContent(issue: Issue, comment: Option[Comment]) = ProjectActivityIssueContent(issue.id, issue.keyId, issue.summary, comment)

  /** notified: the users notified of the new issue. */
  def issueCreated(issue: Issue, notified: List[User]): ProjectActivity =
    // The actor is the issue's creator.
    of(issue.projectId, ActivityType.IssueCreated, ProjectActivityIssueCreatedContent(issue.id, issue.keyId, issue.summary), issue.createdUserId)

  def issueUpdated(old: Issue, updated: Issue, comment: Option[Comment], notified: List[User]): ProjectActivity =
    // The content comes from the updated issue, and the actor is its updatedUserId.
    of(updated.projectId, ActivityType.IssueUpdated, issueContent(updated, comment), updated.updatedUserId)

  def issueCommented(issue: Issue, notified: List[User], comment: Comment): ProjectActivity =
    // The actor is the comment's author rather than the issue's last updater.
    of(issue.projectId, ActivityType.IssueCommented, issueContent(issue, Some(comment)), comment.createdUserId)

  def issueDeleted(issue: Issue, by: Option[UserId]): ProjectActivity =
    // The actor is supplied by the caller, and the content keeps the issue's key but not its
    // summary.
    of(issue.projectId, ActivityType.IssueDeleted, ProjectActivityIssueDeletedContent(issue.id, issue.keyId), by)

  def issueAddNotify(issue: Issue, comment: Comment): ProjectActivity =
    // Built like a comment activity, the comment's author being the actor, but typed
    // IssueAddNotify.
    of(issue.projectId, ActivityType.IssueAddNotify, issueContent(issue, Some(comment)), comment.createdUserId)

  def projectUserAdded(projectId: ProjectId, users: List[User], createdUser: Option[User], by: Option[UserId]): ProjectActivity =
    // The actor is the explicit by argument.
    of(projectId, ActivityType.ProjectUserAdded, ProjectActivityProjectUserContent(users), by)

  def projectUserDeleted(projectId: ProjectId, users: List[User], by: Option[UserId]): ProjectActivity =
    of(projectId, ActivityType.ProjectUserDeleted, ProjectActivityProjectUserContent(users), by)

  def versionCreated(version: Version): ProjectActivity =
    // The actor comes from the version itself: its creator here, its updater on update; deletion
    // takes it from the caller.
    of(version.projectId, ActivityType.VersionCreated, ProjectActivityVersionContent(version.id.value, version.name), version.createdUserId)

  def versionUpdated(old: Version, updated: Version): ProjectActivity =
    // The content pairs the old name with the new one under the updated version's id.
    of(updated.projectId, ActivityType.VersionUpdated, ProjectActivityVersionUpdatedContent(updated.id.value, old.name, updated.name),
      updated.updatedUserId)

  def versionDeleted(version: Version, by: Option[UserId]): ProjectActivity =
    of(version.projectId, ActivityType.VersionDeleted, ProjectActivityVersionContent(version.id.value, version.name), by)

  def issueMultiUpdated(projectId: ProjectId, updateId: Long, reason: String, links: Seq[MultiUpdateLink], changes: Seq[MultiUpdateChange],
                        by: Option[UserId], at: ZonedDateTime): ProjectActivity =
    // Bulk updates, Subversion commits and Git events pass their own time in place of the current
    // one.
    of(projectId, ActivityType.IssueMultiUpdated, ProjectActivityIssueMultiUpdateContent(reason, links, changes), by, at)

  def wikiCreated(wiki: Wiki): ProjectActivity =
    // A new page is recorded at version 1; a deleted page is recorded with version 0.
    of(wiki.projectId, ActivityType.WikiCreated, ProjectActivityWikiContent(wiki.id, wiki.name, 1), wiki.createdUserId)

  def wikiUpdated(old: Wiki, updated: Wiki, version: Int): ProjectActivity =
    // The version number is supplied by the caller, not derived from the two pages.
    of(updated.projectId, ActivityType.WikiUpdated, ProjectActivityWikiContent(updated.id, updated.name, version), updated.updatedUserId)

  def wikiDeleted(wiki: Wiki, by: Option[UserId]): ProjectActivity =
    of(wiki.projectId, ActivityType.WikiDeleted, ProjectActivityWikiContent(wiki.id, wiki.name, 0), by)

  private def fileContent(file: SharedFile) = ProjectActivityFileContent(file.id, file.dir, file.name)

  /**
   * The actor is the file's creator.
   */
  def fileAdded(file: SharedFile): ProjectActivity = of(file.projectId, ActivityType.FileAdded, fileContent(file), file.createdUserId)

  def fileUpdated(file: SharedFile): ProjectActivity = of(file.projectId, ActivityType.FileUpdated, fileContent(file), file.updatedUserId)

  /**
   * Deletion takes the actor from the file's updatedUserId, like an update.
   */
  def fileDeleted(file: SharedFile): ProjectActivity = of(file.projectId, ActivityType.FileDeleted, fileContent(file), file.updatedUserId)

  def svnCommitted(projectId: ProjectId, revision: Long, comment: String, by: Option[UserId], at: ZonedDateTime): ProjectActivity =
    // Records the commit number and message as given, at the caller's time.
    of(projectId, ActivityType.SVNCommitted, ProjectActivitySvnContent(revision, comment), by, at)

  def gitPushed(projectId: ProjectId, changeType: String, ref: String, repository: GitRepositorySnapshot, revisionCount: Int,
                revisionType: String, revisions: Seq[Revision], by: Option[UserId], at: ZonedDateTime): ProjectActivity =
    // Every push detail is stored as given, at the caller's time.
    of(projectId, ActivityType.GitPushed, ProjectActivityGitPushedContent(changeType, ref, repository, revisionCount, revisionType, revisions),
      by, at)

  def gitRepositoryCreated(projectId: ProjectId, repository: GitRepositorySnapshot, by: Option[UserId], at: ZonedDateTime): ProjectActivity =
    // The repository snapshot is supplied by the caller.
    of(projectId, ActivityType.GitRepositoryCreated, ProjectActivityGitRepositoryCreatedContent(repository), by, at)

  /** notified: the users notified of the new pull request. */
  def pullRequestCreated(repository: GitRepository, pullRequest: PullRequest, notified: Option[List[User]]): ProjectActivity =
    // Pull request activities belong to the repository's project; creation carries no comment and
    // its actor is the pull request's creator.
    of(repository.projectId, ActivityType.PullRequestCreated, pullRequestContent(repository, pullRequest, None), pullRequest.createdUserId)

  def pullRequestUpdated(repository: GitRepository, old: PullRequest, updated: PullRequest, notified: Option[List[User]],
                         comment: PullRequestComment): ProjectActivity =
    // The content uses the updated pull request, and the actor is the author of the comment made
    // with the update.
    of(repository.projectId, ActivityType.PullRequestUpdated, pullRequestContent(repository, updated, Some(comment)), comment.createdUserId)

  def pullRequestCommented(repository: GitRepository, pullRequest: PullRequest, notified: Option[List[User]],
                           comment: PullRequestComment): ProjectActivity =
    // The actor is the comment's author.
    of(repository.projectId, ActivityType.PullRequestCommented, pullRequestContent(repository, pullRequest, Some(comment)),
      comment.createdUserId)

  def projectGroupAdded(projectId: ProjectId, groups: List[Group], by: Option[UserId]): ProjectActivity =
    // Group activities take the actor from the caller, like member activities.
    of(projectId, ActivityType.ProjectGroupAdded, ProjectActivityProjectGroupContent(groups), by)

  def projectGroupDeleted(projectId: ProjectId, groups: List[Group], by: Option[UserId]): ProjectActivity =
    of(projectId, ActivityType.ProjectGroupDeleted, ProjectActivityProjectGroupContent(groups), by)
}
