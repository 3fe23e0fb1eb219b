/*
 * Enumerates the kinds of project activity, each with a fixed integer code, and sorts them into
 * feature groups. apply turns a stored code back into its object. availableActivities and
 * extractValidActivityType narrow the types to those a role may see: developers get all, and
 * others lose the file, Subversion and Git groups.
 */
package backlog.domain.model.activity

import backlog.domain.model.space.Role

/**
 * value is the stored code that apply looks objects up by, so two objects must not share one.
 */
sealed abstract class ActivityType(val value: Int)

object ActivityType {
  case object IssueCreated         extends ActivityType(1)
  case object IssueUpdated         extends ActivityType(2)
  case object IssueCommented       extends ActivityType(3)
  case object IssueDeleted         extends ActivityType(4)
  case object WikiCreated          extends ActivityType(5)
  case object WikiUpdated          extends ActivityType(6)
  case object WikiDeleted          extends ActivityType(7)
  case object FileAdded            extends ActivityType(8)
  case object FileUpdated          extends ActivityType(9)
  case object FileDeleted          extends ActivityType(10)
  case object SVNCommitted         extends ActivityType(11)
  case object GitPushed            extends ActivityType(12)
  case object GitRepositoryCreated extends ActivityType(13)
  case object IssueMultiUpdated    extends ActivityType(14)
  case object ProjectUserAdded     extends ActivityType(15)
  case object ProjectUserDeleted   extends ActivityType(16)
  case object IssueAddNotify       extends ActivityType(17)
  case object PullRequestCreated   extends ActivityType(18)
  case object PullRequestUpdated   extends ActivityType(19)
  case object PullRequestCommented extends ActivityType(20)
  case object PullRequestDeleted   extends ActivityType(21)
  case object VersionCreated       extends ActivityType(22)
  case object VersionUpdated       extends ActivityType(23)
  case object VersionDeleted       extends ActivityType(24)
  case object ProjectGroupAdded    extends ActivityType(25)
  case object ProjectGroupDeleted  extends ActivityType(26)

  val issueActivityTypes: List[ActivityType] = List(IssueCreated, IssueUpdated, IssueCommented, IssueDeleted, IssueMultiUpdated, IssueAddNotify)
  val wikiActivityTypes: List[ActivityType]  = List(WikiCreated, WikiUpdated, WikiDeleted)
  val fileActivityTypes: List[ActivityType]  = List(FileAdded, FileUpdated, FileDeleted)
  val svnActivityTypes: List[ActivityType]   = List(SVNCommitted)
  val gitActivityTypes: List[ActivityType] =
    List(GitPushed, GitRepositoryCreated, PullRequestCreated, PullRequestUpdated, PullRequestCommented, PullRequestDeleted)
  val projectUserActivityTypes: List[ActivityType] =
    // Version changes sit in this group, which is never removed for non-developers, so every role
    // sees them.
    List(ProjectUserAdded, ProjectUserDeleted, ProjectGroupAdded, ProjectGroupDeleted, VersionCreated, VersionUpdated, VersionDeleted)

  /**
   * all holds each of the 26 objects exactly once, sorted by code, because every object appears in
   * exactly one group; an object left out of every group could not be found by apply or offered to
   * any role.
   */
  private val all = (issueActivityTypes ++ wikiActivityTypes ++ fileActivityTypes ++ svnActivityTypes ++ gitActivityTypes ++
    projectUserActivityTypes).sortBy(_.value)

  /**
   * A code with no object, such as 27, throws IllegalArgumentException rather than giving an
   * Option.
   */
  def apply(value: Int): ActivityType = all.find(_.value == value).getOrElse(throw new IllegalArgumentException(s"No such activity type: $value"))

  /** The types a role may see: files, Subversion and Git only for developer roles. */
  def availableActivities(role: Role): List[ActivityType] =
    // For a non-developer the 10 file, Subversion and Git types are removed, leaving the 16 issue,
    // wiki and project member types in code order.
    if (role.isDeveloper) all else all.diff(fileActivityTypes ++ svnActivityTypes ++ gitActivityTypes)

  /** The requested types the role may see; an empty request means all of them. */
  def extractValidActivityType(types: List[ActivityType], role: Role): List[ActivityType] =
    // Requested types keep their given order and duplicates; for a non-developer, List(FileAdded,
    // IssueCreated) becomes List(IssueCreated), and if every requested type is dropped the result
    // is empty, not all.
    if (types.isEmpty) availableActivities(role) else types.filter(availableActivities(role).contains)
}
