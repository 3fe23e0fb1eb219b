/*
 * Builds one sample ProjectActivity for a requested activity type, attributed to the user passed
 * in. createTestData dispatches on the ActivityType to a private builder per case. Each builder
 * makes domain objects through their own factory methods (Issue.create, Wiki.create,
 * PullRequest.create and so on), usually pins their ids to fixed numbers with copy, and hands them
 * to the matching ProjectActivity constructor. Timestamps come from Now.zonedDateTime at call
 * time, so repeated calls for the same type differ in those times. The builders share no state and
 * may be called in any order.
 */
package backlog.application.job

import java.time.LocalDate

import backlog.domain.model.activity._
import backlog.domain.model.git.{ GitRepository, GitRepositoryId }
import backlog.domain.model.group.{ Group, GroupId }
import backlog.domain.model.issue.{ Comment, CommentId, Issue, IssueId, IssueKey }
import backlog.domain.model.project._
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestComment, PullRequestCommentId, PullRequestId }
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileType }
import backlog.domain.model.space.{ Role, User, UserId }
import backlog.domain.model.time.Now
import backlog.domain.model.wiki.{ Wiki, WikiId }

object WebhookTestDataFactory {

  /**
   * The result depends only on activityType and createdUser plus the current time. For example,
   * IssueCreated yields an activity for issue id 100, key TEST with number 100, in project 100,
   * created by createdUser.
   */
  def createTestData(activityType: ActivityType, createdUser: User): ProjectActivity = {
    import ActivityType._

    activityType match {
      case IssueCreated       => issueCreatedData(createdUser)
      case IssueUpdated       => issueUpdatedData(createdUser)
      case IssueCommented     => issueCommentedData(createdUser)
      case IssueDeleted       => issueDeletedData(createdUser)
      case WikiCreated        => wikiCreatedData(createdUser)
      case WikiUpdated        => wikiUpdatedData(createdUser)
      case WikiDeleted        => wikiDeletedData(createdUser)
      case FileAdded          => fileAddedData(createdUser)
      case FileUpdated        => fileUpdatedData(createdUser)
      case FileDeleted        => fileDeletedData(createdUser)
      case SVNCommitted       => svnCommittedData(createdUser)
      case GitPushed          => gitPushedData(createdUser)
      case GitRepositoryCreated => gitRepositoryCreatedData(createdUser)
      case IssueMultiUpdated  => issueMultiUpdatedData(createdUser)
      case ProjectUserAdded   => projectUserAddedData(createdUser)
      case ProjectUserDeleted => projectUserDeletedData(createdUser)
      case IssueAddNotify     => issueAddNotifyData(createdUser)
      case PullRequestCreated => pullRequestCreatedData(createdUser)
      case PullRequestUpdated => pullRequestUpdatedData(createdUser)
      case PullRequestCommented => pullRequestCommentedData(createdUser)
      // PullRequestDeleted builds nothing and throws instead, so callers that pass every activity
      // type must expect UnsupportedOperationException here.
      case PullRequestDeleted   => throw new UnsupportedOperationException("PullRequestDeleted is not supported.")
      case VersionCreated       => versionCreatedData(createdUser)
      case VersionUpdated       => versionUpdatedData(createdUser)
      case VersionDeleted       => versionDeletedData(createdUser)
      case ProjectGroupAdded    => projectGroupAddedData(createdUser)
      case ProjectGroupDeleted  => projectGroupDeletedData(createdUser)
    }
  }

  private def issueCreatedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val issueType =
      // The issue type is given the same ProjectId(100) as the issue below, and both its created
      // and updated times are set to the same now.
      IssueType(IssueTypeId(100), ProjectId(100), "test", color = "#e30000", created = now, updated = now)
    val issue = Issue.create(
      ProjectId(100),
      IssueKey("TEST", 100),
      "test issue",
      "test description",
      Priority.Normal,
      issueType,
      createdUser = Some(createdUser)
    )
    // copy replaces whatever id Issue.create produced with IssueId(100), so the activity always
    // refers to the same fixed issue id.
    val copiedIssue = issue.copy(id = IssueId(100))
    ProjectActivity.issueCreated(copiedIssue, Nil)
  }

  private def issueUpdatedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val issueType =
      IssueType(IssueTypeId(100), ProjectId(100), "test", color = "#e30000", created = now, updated = now)
    val issue = Issue.create(
      ProjectId(100),
      IssueKey("TEST", 100),
      "test issue",
      "test description",
      Priority.Normal,
      issueType,
      createdUser = Some(createdUser)
    )
    val copiedIssue = issue.copy(id = IssueId(100))
    // The same issue is passed as both the before and after state, so no field differs between
    // them.
    ProjectActivity.issueUpdated(copiedIssue, copiedIssue, None, Nil)
  }

  private def issueCommentedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val issueType =
      IssueType(IssueTypeId(100), ProjectId(100), "test", color = "#e30000", created = now, updated = now)
    val issue = Issue.create(
      ProjectId(100),
      IssueKey("TEST", 100),
      "test issue",
      "test description",
      Priority.Normal,
      issueType,
      createdUser = Some(createdUser)
    )
    val copiedIssue = issue.copy(id = IssueId(100))
    // The comment points at IssueId(100) and ProjectId(100) to match copiedIssue. Its creator and
    // updater are both createdUser, and both times are the same now.
    val comment = Comment(CommentId(100),
                          IssueId(100),
                          ProjectId(100),
                          Some("test comment"),
                          Nil,
                          Some(createdUser),
                          now,
                          Some(createdUser.id),
                          now)
    ProjectActivity.issueCommented(copiedIssue, Nil, comment)
  }

  private def issueDeletedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val issueType =
      IssueType(IssueTypeId(100), ProjectId(100), "test", color = "#e30000", created = now, updated = now)
    val issue = Issue.create(
      ProjectId(100),
      IssueKey("TEST", 100),
      "test issue",
      "test description",
      Priority.Normal,
      issueType,
      createdUser = Some(createdUser)
    )
    val copiedIssue = issue.copy(id = IssueId(100))
    // The deletion is attributed to the caller by id only, not by the full User.
    ProjectActivity.issueDeleted(copiedIssue, Some(createdUser.id))
  }

  private def wikiCreatedData(createdUser: User) = {
    val now = Now.zonedDateTime
    // The wiki is placed in the caller's space and project 100. copy pins its id to WikiId(100)
    // after create, and the creator and updater are both the caller.
    val wiki = Wiki
      .create(createdUser.spaceId,
              ProjectId(100),
              "test wiki",
              Some("test content"),
              Some(createdUser.id),
              now,
              Some(createdUser.id),
              now)
      .copy(id = WikiId(100))
    ProjectActivity.wikiCreated(wiki)
  }

  private def wikiUpdatedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val oldWiki = Wiki
      .create(createdUser.spaceId,
        ProjectId(100),
        "test wiki",
        Some("test content"),
        Some(createdUser.id),
        now,
        Some(createdUser.id),
        now)
      .copy(id = WikiId(100))
    // update works from oldWiki, so the new value keeps WikiId(100), and both states go into the
    // activity below.
    val wiki = oldWiki.update(None, Some("test"), Some(createdUser.id))
    ProjectActivity.wikiUpdated(oldWiki, wiki, 3)
  }

  private def wikiDeletedData(createdUser: User) = {
    val now = Now.zonedDateTime
    val wiki = Wiki
      .create(createdUser.spaceId,
        ProjectId(100),
        "test wiki",
        Some("test content"),
        Some(createdUser.id),
        now,
        Some(createdUser.id),
        now)
      .copy(id = WikiId(100))
    // Deletion is attributed to the caller's id.
    ProjectActivity.wikiDeleted(wiki, Some(createdUser.id))
  }

  private def fileAddedData(createdUser: User) = {
    // These arguments describe a 128-byte file named test.txt under "/" in project 100. Unlike
    // most builders here, no copy pins the file's id, so it is whatever SharedFile.create assigns.
    val sharedFile = SharedFile.create(ProjectId(100),
                                       "/",
                                       "test.txt",
                                       Some(128L),
                                       SharedFileType.File,
                                       Some(createdUser.id))
    ProjectActivity.fileAdded(sharedFile)
  }

  private def fileUpdatedData(createdUser: User) = {
    val sharedFile = SharedFile.create(ProjectId(100),
      "/",
      "test.txt",
      Some(128L),
      SharedFileType.File,
      Some(createdUser.id))
    // It is built from the same arguments as the added case, so added, updated and deleted
    // activities describe the same file.
    ProjectActivity.fileUpdated(sharedFile)
  }

  private def fileDeletedData(createdUser: User) = {
    val sharedFile = SharedFile.create(ProjectId(100),
      "/",
      "test.txt",
      Some(128L),
      SharedFileType.File,
      Some(createdUser.id))
    ProjectActivity.fileDeleted(sharedFile)
  }

  private def svnCommittedData(createdUser: User) = {
    // The SVN commit is built directly from scalar values: revision 100 in project 100, with the
    // current time.
    ProjectActivity.svnCommitted(ProjectId(100),
                                 100,
                                 "test commit",
                                 Some(createdUser.id),
                                 Now.zonedDateTime)
  }

  private def gitPushedData(createdUser: User) = {
    // Git repository id 3 named "app" is described by a snapshot rather than a full GitRepository.
    // The push carries a Seq with a single revision, pushed to refs/heads/test.
    ProjectActivity.gitPushed(
      ProjectId(100),
      "update",
      "refs/heads/test",
      GitRepositorySnapshot(GitRepositoryId(3), "app", None),
      1,
      "commit",
      Seq(Revision("e1cf1103242ea1ce59382ac2e2ab4de43751524d", "test")),
      Some(createdUser.id),
      Now.zonedDateTime
    )
  }

  private def gitRepositoryCreatedData(createdUser: User) = {
    // It uses the same snapshot as the push case, so both activities name repository 3, "app".
    ProjectActivity.gitRepositoryCreated(
      ProjectId(100),
      GitRepositorySnapshot(GitRepositoryId(3), "app", None),
      Some(createdUser.id),
      Now.zonedDateTime
    )
  }

  private def issueMultiUpdatedData(createdUser: User) = {
    // Two issues, 100 and 101, each come with their own comment (ids 101 and 102). The single
    // change records priority going from Normal to High, stored as the priorities' ids turned into
    // strings.
    ProjectActivity.issueMultiUpdated(
      ProjectId(100),
      200L,
      reason = "",
      Seq(
        MultiUpdateLink(IssueId(100),
          100,
          "test issue1",
          Some(MultiUpdateLinkComment(CommentId(101), "test"))),
        MultiUpdateLink(IssueId(101),
          101,
          "test issue2",
        Some(MultiUpdateLinkComment(CommentId(102), "test")))
      ),
      Seq(MultiUpdateChange(
        "priority",
        oldValue = Priority.Normal.id.toString,
        newValue = Priority.High.id.toString)),
      Some(createdUser.id),
      Now.zonedDateTime
    )
  }

  private def projectUserAddedData(createdUser: User) = {
    // A second user with fixed UserId(100) in the caller's space, with no password, an empty mail
    // address and the Developer role, stands as the member being added.
    val user = User
      .newUser(
        createdUser.spaceId,
        "testUser",
        password = None,
        name = "test user",
        mailAddress = "",
        Role.Developer
      )
      .copy(id = UserId(100))
    // The createdUser parameter is given None here, while the caller's id is passed separately in
    // the last argument.
    ProjectActivity.projectUserAdded(ProjectId(100),
                                     List(user),
                                     createdUser = None,
                                     Some(createdUser.id))
  }

  private def projectUserDeletedData(createdUser: User) = {
    val user = User
      .newUser(
        createdUser.spaceId,
        "testUser",
        password = None,
        name = "test user",
        mailAddress = "",
        Role.Developer
      )
      .copy(id = UserId(100))
    // The same fixture user as in the added case, so add and delete activities name the same
    // member.
    ProjectActivity.projectUserDeleted(ProjectId(100), List(user), Some(createdUser.id))
  }

  private def issueAddNotifyData(createdUser: User) = {
    val now = Now.zonedDateTime
    val issueType =
      IssueType(IssueTypeId(100), ProjectId(100), "test", color = "#e30000", created = now, updated = now)
    val issue = Issue.create(
      ProjectId(100),
      IssueKey("TEST", 100),
      "test issue",
      "test description",
      Priority.Normal,
      issueType,
      createdUser = Some(createdUser)
    )
    val copiedIssue = issue.copy(id = IssueId(100))
    // This comment is the same as the one in issueCommentedData, which ties it to issue 100 in
    // project 100.
    val comment = Comment(CommentId(100),
      IssueId(100),
      ProjectId(100),
      Some("test comment"),
      Nil,
      Some(createdUser),
      now,
      Some(createdUser.id),
      now)
    // This builds a notification activity from the issue and its comment only, with no extra list
    // argument.
    ProjectActivity.issueAddNotify(copiedIssue, comment)
  }

  private def pullRequestCreatedData(createdUser: User) = {
    // copy pins the repository id to 100 so it matches the GitRepositoryId(100) the pull request
    // below is created against.
    val repository =
      GitRepository
        .create(ProjectId(100), "test repository", Some("test description"), createdUser = Some(createdUser.id))
        .copy(id = GitRepositoryId(100))
    // Pull request number 100 is created with the branch names "master" and "develop", and its id
    // is then pinned to PullRequestId(100).
    val pullRequest = PullRequest
      .create(
        ProjectId(100),
        GitRepositoryId(100),
        100,
        "test pull request",
        "test description",
        "master",
        "develop",
        createdUser = Some(createdUser)
      )
      .copy(id = PullRequestId(100))
    ProjectActivity.pullRequestCreated(repository, pullRequest, None)
  }

  private def pullRequestUpdatedData(createdUser: User) = {
    val repository =
      GitRepository
        .create(ProjectId(100), "test repository", Some("test description"), createdUser = Some(createdUser.id))
        .copy(id = GitRepositoryId(100))
    val oldPullRequest = PullRequest
      .create(
        ProjectId(100),
        GitRepositoryId(100),
        100,
        "test pull request",
        "test description",
        "master",
        "develop",
        createdUser = Some(createdUser)
      )
      .copy(id = PullRequestId(100))
    // update makes the changed value from oldPullRequest, so it keeps PullRequestId(100) and its
    // repository, and the caller is set as the updater.
    val pullRequest = oldPullRequest.update(Some("pull request"),
                                            Some("description"),
                                            None,
                                            None,
                                            updatedUser = Some(createdUser))
    // The update comment is derived from both the old and the new pull request, and copy pins its
    // id to PullRequestCommentId(100).
    val comment = PullRequestComment
      .pullRequestUpdatedComment(oldPullRequest, None, pullRequest, None, Some("update"))
      .copy(id = PullRequestCommentId(100))
    ProjectActivity.pullRequestUpdated(repository, pullRequest, pullRequest, None, comment)
  }

  private def pullRequestCommentedData(createdUser: User) = {
    val repository =
      GitRepository
        .create(ProjectId(100), "test repository", Some("test description"), createdUser = Some(createdUser.id))
        .copy(id = GitRepositoryId(100))
    val pullRequest = PullRequest
      .create(
        ProjectId(100),
        GitRepositoryId(100),
        100,
        "test pull request",
        "test description",
        "master",
        "develop",
        createdUser = Some(createdUser)
      )
      .copy(id = PullRequestId(100))
    // The comment names PullRequestId(100), matching the pinned id of pullRequest, and copy fixes
    // its own id to 100.
    val comment = PullRequestComment
      .create(pullRequestId = PullRequestId(100),
              content = "test comment",
              createdUser = Some(createdUser))
      .copy(id = PullRequestCommentId(100))
    ProjectActivity.pullRequestCommented(repository, pullRequest, None, comment)
  }

  private def versionCreatedData(createdUser: User) = {
    // The version spans 2016-01-01 to 2016-02-01, parsed from ISO dates, and copy pins its id to
    // VersionId(300).
    val version = Version
      .create(ProjectId(100),
        "test version",
        Some("test description"),
        Some(LocalDate.parse("2016-01-01")),
        Some(LocalDate.parse("2016-02-01")),
        Some(createdUser.id))
      .copy(id = VersionId(300))
    ProjectActivity.versionCreated(version)
  }

  private def versionUpdatedData(createdUser: User) = {
    val oldVersion = Version
      .create(ProjectId(100),
        "test version old",
        Some("test description"),
        Some(LocalDate.parse("2016-01-01")),
        Some(LocalDate.parse("2016-02-01")),
        Some(createdUser.id))
      .copy(id = VersionId(300))

    // Only the name changes here, so oldVersion keeps "test version old" and the new value has
    // "test version updated". Both keep VersionId(300).
    val version = oldVersion.update(
      name = Some("test version updated"),
      updatedUser = createdUser.id)

    ProjectActivity.versionUpdated(oldVersion, version)
  }

  private def versionDeletedData(createdUser: User) = {
    val version = Version
      .create(ProjectId(100),
        "test version",
        Some("test description"),
        Some(LocalDate.parse("2016-01-01")),
        Some(LocalDate.parse("2016-02-01")),
        Some(createdUser.id))
      .copy(id = VersionId(300))
    // Deletion is attributed to the caller's id.
    ProjectActivity.versionDeleted(version, Some(createdUser.id))
  }

  private def projectGroupAddedData(createdUser: User) = {
    // There is one group in the caller's space, created with an empty list and the caller as
    // creator, and copy pins its id to GroupId(300).
    val groups = List(Group.create(createdUser.spaceId, Some("group key"), "test group", Nil, by = Some(createdUser.id))
      .copy(id = GroupId(300)))
    ProjectActivity.projectGroupAdded(ProjectId(100), groups, Some(createdUser.id))
  }

  private def projectGroupDeletedData(createdUser: User) = {
    val groups = List(Group.create(createdUser.spaceId, Some("group key"), "test group", Nil, by = Some(createdUser.id))
      .copy(id = GroupId(300)))
    // It mirrors the added case, so add and delete activities name the same group 300 in project
    // 100.
    ProjectActivity.projectGroupDeleted(ProjectId(100), groups, Some(createdUser.id))
  }

}
