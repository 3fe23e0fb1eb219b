/*
 * Builds a project's recent-updates feed: the factory turns the user's disabled categories into a
 * set, then queries issues, comments, wikis, shared files, Subversion and Git activity one after
 * another, skipping disabled or role-restricted sources. Each result is wrapped in a
 * LastUpdatedItem, and the merged list is ordered by timestamp and cut to the ten newest. Shared
 * files are first merged into change sets of consecutive files by one user. The issues behind
 * every fetched comment, plus all project users, are loaded and returned with the feed.
 */
package backlog.application.web.project

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, Future }

import backlog.domain.model.UserContext
import backlog.domain.model.space.{ User, UserId, UserRepository }
import backlog.domain.model.activity._
import backlog.domain.model.git.{ GitSettingRepository, Revision, RevisionRepository }
import backlog.domain.model.issue._
import backlog.domain.model.project.Project
import backlog.domain.model.sharedfile._
import backlog.domain.model.subversion.{ SubversionRepositoryRepository, SubversionSettingRepository }
import backlog.domain.model.wiki.{ Wiki, WikiRepository }
import backlog.support.{ IOContext, PaginationQuery }

/**
 * lastUpdatedNum carries the cap used by the factory (10), so updates never holds more items than
 * this value.
 */
case class ViewLastUpdatedItemsFeedContents(
  updates: List[LastUpdatedItem],
  projectIssues: List[Issue],
  projectUsers: List[User],
  lastUpdatedNum: Int
)

@Singleton
class ViewLastUpdatedItemsFeedContentsFactory @Inject() (
    wikiRepository: WikiRepository,
    userRepository: UserRepository,
    issueRepository: IssueRepository,
    commentRepository: CommentRepository,
    sharedFileRepository: SharedFileRepository,
    subversionSettingRepository: SubversionSettingRepository,
    subversionRepositoryRepository: SubversionRepositoryRepository,
    revisionRepository: RevisionRepository,
    gitSettingRepository: GitSettingRepository,
    projectActivityRepository: ProjectActivityRepository
) {

  def create(
    project: Project
  )(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewLastUpdatedItemsFeedContents] = {
    val LastUpdatedNum = 10
    // Parses the stored comma-separated ids: "1,3" yields Set(Wiki, Svn), while an absent setting
    // or an empty string yields no disabled types; a non-numeric entry throws
    // NumberFormatException and an id outside 0 to 5 throws MatchError, failing the whole call.
    val disabledTypes = ctx.userSetting.lastUpdatedDisabledTypes
      .map { s =>
        if (s.isEmpty) Array.empty[Int]
        else s.split(",").map(_.toInt)
      }
      .getOrElse(Array.empty[Int])
      .map(LastUpdatedType.apply)
      .toSet

    // Each generator flatMaps on the previous Future, so the repository calls run one after
    // another rather than concurrently, and the first failed Future fails the result.
    for {
      projectUsers <- userRepository.allUsersOfProject(project.id)
      issueUpdates <- if (disabledTypes.contains(LastUpdatedType.Issue)) Future(List.empty[Issue])
                     else {
                       issueRepository.recentlyCreatedIssues(project.id, LastUpdatedNum, isClosed = false)
                     }
      // Comments are governed by the Issue category; there is no separate comment type, so
      // disabling Issue hides both sources.
      commentUpdates <- if (disabledTypes.contains(LastUpdatedType.Issue)) Future(List.empty[Comment])
                       else commentRepository.recentlyUpdatedComments(project.id, LastUpdatedNum)
      wikiUpdates <- if (disabledTypes.contains(LastUpdatedType.Wiki)) Future(List.empty[Wiki])
                    else wikiRepository.recentlyUpdatedWikis(project.id, LastUpdatedNum)
      // Shared files, Subversion and Git updates are offered only when role.isDeveloper is true;
      // Subversion and Git additionally require an internal setting for the project.
      fileUpdates <- if (ctx.user.role.isDeveloper && !disabledTypes.contains(LastUpdatedType.File))
                      sharedFileRepository.recentlyUpdatedFiles(project.id, LastUpdatedNum)
                    else Future(List.empty[SharedFile])
      svnSetting <- subversionSettingRepository.optOfProject(project.id)
      svnUpdates <- if (ctx.user.role.isDeveloper && !disabledTypes.contains(LastUpdatedType.Svn) && svnSetting.exists(
                      _.isInternal
                    )) {
                     subversionRepositoryRepository.repositoryOfName(project.id, project.projectKey) flatMap { _ =>
                       // only the repository is looked up; no revisions are read
                       Future(List.empty[Revision])
                     }
                   } else Future(List.empty[Revision])
      gitSetting <- gitSettingRepository.optOfProject(project.id)
      gitUpdates <- if (ctx.user.role.isDeveloper && !disabledTypes.contains(LastUpdatedType.Git) && gitSetting.exists(
                      _.isInternal
                    )) {
                     val pagination = PaginationQuery(limit = LastUpdatedNum)
                     // Git entries come from project activities filtered to
                     // ActivityType.gitActivityTypes, limited to ten through the pagination query.
                     projectActivityRepository.allActivitiesOfProject(project.id, ActivityType.gitActivityTypes, pagination)
                   } else Future(List.empty[ProjectActivity])
      allUpdates = issueUpdates.map(LastUpdatedItem.Issue.apply) ++
      commentUpdates.map(LastUpdatedItem.Comment.apply) ++
      wikiUpdates.map(LastUpdatedItem.Wiki.apply) ++
      SharedFileChangeSet
        .toSharedFileChangeSets(fileUpdates)
        .map(LastUpdatedItem.File.apply) ++
      svnUpdates.map(LastUpdatedItem.Svn.apply) ++
      gitUpdates.map(LastUpdatedItem.Git.apply)
      // sorted puts the oldest first, so reverse makes it newest first before the slice; with ten
      // issues, ten comments and ten wikis, 30 items go in and the ten most recent remain.
      updates = allUpdates.sorted
        .reverse
        .slice(0, LastUpdatedNum)
      // Issue ids are taken from allUpdates, not updates, so comments dropped by the slice still
      // have their issues loaded.
      issueIds = allUpdates.collect {
        case LastUpdatedItem.Comment(comment) => comment.issueId
      }
      projectIssues <- issueRepository.allIssuesOfId(issueIds, withClosed = false)
    } yield
      ViewLastUpdatedItemsFeedContents(
        updates = updates,
        projectIssues = projectIssues,
        projectUsers = projectUsers,
        lastUpdatedNum = LastUpdatedNum
      )
  }

}

/**
 * The category objects inherit case-class equality on value, which the Set lookups in create rely
 * on.
 */
sealed abstract case class LastUpdatedType(value: Int)

object LastUpdatedType {

  object Issue extends LastUpdatedType(0)
  object Wiki extends LastUpdatedType(1)
  object File extends LastUpdatedType(2)
  object Svn extends LastUpdatedType(3)
  object Git extends LastUpdatedType(4)
  object Project extends LastUpdatedType(5)

  /**
   * Unlisted ids have no case and throw MatchError.
   */
  def apply(id: Int): LastUpdatedType = id match {
    case 0 => Issue
    case 1 => Wiki
    case 2 => File
    case 3 => Svn
    case 4 => Git
    case 5 => Project
  }

}

sealed abstract class LastUpdatedItem extends Product with Serializable

object LastUpdatedItem {

  case class Issue(issue: backlog.domain.model.issue.Issue) extends LastUpdatedItem
  case class Comment(comment: backlog.domain.model.issue.Comment) extends LastUpdatedItem
  case class Wiki(wiki: backlog.domain.model.wiki.Wiki) extends LastUpdatedItem
  case class File(fileChangeSet: SharedFileChangeSet) extends LastUpdatedItem
  case class Svn(revision: Revision) extends LastUpdatedItem
  case class Git(activity: ProjectActivity) extends LastUpdatedItem
  case class Project(project: backlog.domain.model.project.Project) extends LastUpdatedItem

  /**
   * Each item is ranked by one timestamp: creation time for issues, update time for everything
   * else.
   */
  implicit val ordering: Ordering[LastUpdatedItem] = Ordering.by[LastUpdatedItem, ZonedDateTime] {
    case Issue(issue)        => issue.created
    case Comment(comment)    => comment.updated
    case Wiki(wiki)          => wiki.updated
    case File(fileChangeSet) => fileChangeSet.updated
    case Svn(revision)       => revision.updated
    case Git(activity)       => activity.updated
    case Project(project)    => project.updated
  }

  /**
   * Compares by instant through isBefore, so the same moment expressed in two zones ranks equal;
   * this implicit is the one picked up by the Ordering.by above.
   */
  implicit def dateTimeOrdering: Ordering[ZonedDateTime] = Ordering.fromLessThan(_ isBefore _)
}

/**
 * updated is the first file's time and files holds at most HoldSharedFileSize entries, even when
 * the group was larger.
 */
class SharedFileChangeSet(val userId: UserId, val files: List[SharedFile], val updated: ZonedDateTime)

object SharedFileChangeSet {
  val HoldSharedFileSize                 = 4
  val SharedFileChangeSetGroupingLimitTime = 60
  val MaxSharedFileChangeSetChunkSize    = 100

  def create(files: List[SharedFile]): SharedFileChangeSet = {
    // Callers must pass a non-empty list, since the head supplies the user and timestamp; the user
    // is the updater, falling back to the creator, and a file with neither throws
    // IllegalStateException.
    assert(files.nonEmpty)
    val firstFile = files.head
    val userId = firstFile.updatedUserId
      .orElse(firstFile.createdUserId)
      .getOrElse(throw new IllegalStateException)
    new SharedFileChangeSet(
      userId = userId,
      files = files.slice(0, HoldSharedFileSize),
      updated = firstFile.updated
    )
  }

  // groups consecutive files of the same user that lie within the grouping time limit
  def toSharedFileChangeSets(files: List[SharedFile]): List[SharedFileChangeSet] = {
    val changeSets     = scala.collection.mutable.ArrayBuffer.empty[SharedFileChangeSet]
    val tmpSharedFiles = scala.collection.mutable.ArrayBuffer.empty[SharedFile]
    files foreach { file =>
      if (tmpSharedFiles.isEmpty) tmpSharedFiles += file
      else {
        val lastFile = tmpSharedFiles(tmpSharedFiles.length - 1)
        val lastFileUserId =
          lastFile.updatedUserId.orElse(lastFile.createdUserId).getOrElse(throw new IllegalStateException)
        val fileUserId = file.updatedUserId.orElse(file.createdUserId).getOrElse(throw new IllegalStateException)
        // A file joins the open group when the group has fewer than 100 files, the user matches,
        // and file time plus 60 seconds is after the last file's time: a file at 11:59:45 after
        // one at 12:00:30 gives 12:00:45, so it joins.
        val grouped = tmpSharedFiles.length < MaxSharedFileChangeSetChunkSize &&
        fileUserId == lastFileUserId &&
        file.updated.plusSeconds(SharedFileChangeSetGroupingLimitTime).isAfter(lastFile.updated)

        if (grouped) {
          tmpSharedFiles += file
        } else {
          // The finished group is copied to a list before clear, so clearing the buffer does not
          // affect the stored change set.
          changeSets += SharedFileChangeSet.create(files = tmpSharedFiles.toList)
          tmpSharedFiles.clear()
          tmpSharedFiles += file
        }
      }
    }
    // Flushes the last open group; an empty input never fills the buffer and so returns an empty
    // list.
    if (tmpSharedFiles.nonEmpty) {
      changeSets += SharedFileChangeSet.create(files = tmpSharedFiles.toList)
    }
    changeSets.toList
  }
}
