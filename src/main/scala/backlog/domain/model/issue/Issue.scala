/*
 * Defines the issue model, its key, the shapes of new issues and patches, the search conditions,
 * and the repositories for issues, shared file links and recent views. IssueRepository keeps
 * issues in a Table and treats deleted as a soft flag: its reads filter deleted issues out, except
 * nextKeyId, removeByProjectId, issueKeyOfIssue and issueOfId with withDeleted. An issue's space
 * is resolved through ProjectRepository.projects. search narrows issues by membership, space, each
 * FindIssueQuery condition and the full-text result, then sorts them by the text keys that sortKey
 * builds, reading the attachment, shared file, custom field and watch tables directly.
 */
package backlog.domain.model.issue

import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Provider, Singleton }

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.customfield.{ CustomFieldParameter, CustomFieldQuery }
import backlog.domain.model.customfield.value.CustomFieldValueRepository
import backlog.domain.model.licence.Licence
import backlog.domain.model.project._
import backlog.domain.model.space.{ Space, SpaceId, User, UserId }
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.domain.model.time.Now
import backlog.domain.model.watch.{ UserWatch, UserWatchRepository, WatchId }
import backlog.domain.model.wiki.TextRenderingService
import backlog.support.{ IOContext, Order, Table }

import scala.concurrent.Future

case class IssueId(value: Int) {
  override def toString: String = value.toString
}

case class IssueKey(projectKey: String, keyId: Int) {
  /**
   * Renders as project key, hyphen and number, so IssueKey("KEY", 12) gives "KEY-12", the form
   * that issueOfIdOrKey compares against.
   */
  override def toString: String = s"$projectKey-$keyId"
}

/**
 * created and updated default to the time the value is built; deleted marks a soft-deleted issue
 * that stays in the table.
 */
case class Issue(
    id: IssueId,
    projectId: ProjectId,
    issueKey: IssueKey,
    summary: String,
    issueTypeId: IssueTypeId,
    description: Option[String] = None,
    priorityId: Priority = Priority.Normal,
    statusId: Status = Status.Open,
    resolution: Option[Resolution] = None,
    parentIssueId: Option[IssueId] = None,
    startDate: Option[LocalDate] = None,
    dueDate: Option[LocalDate] = None,
    estimatedHours: Option[Float] = None,
    actualHours: Option[Float] = None,
    categoryIds: List[CategoryId] = Nil,
    versionIds: List[VersionId] = Nil,
    milestoneIds: List[VersionId] = Nil,
    assigneeId: Option[UserId] = None,
    createdUserId: Option[UserId] = None,
    created: ZonedDateTime = Now.zonedDateTime,
    updatedUserId: Option[UserId] = None,
    updated: ZonedDateTime = Now.zonedDateTime,
    deleted: Boolean = false
) {
  def keyId: Int = issueKey.keyId

  /**
   * The same value as statusId, under a second name.
   */
  def status: Status = statusId

  /** An unsaved watch of the user on this issue. */
  def addUserWatch(note: Option[String], user: User): UserWatch = {
    // WatchId(0) until stored; one timestamp fills both time fields, and alreadyRead starts false.
    val now = Now.zonedDateTime
    UserWatch(WatchId(0), user.id, projectId, id, note, now, None, alreadyRead = false, Some(user.id), now)
  }

  /**
   * Checks or unchecks the index-th checklist line of the description ("- [ ] item", "- [x] item",
   * the same lines under either rule); an index past the last line leaves the issue as it is.
   */
  def updateChecklist(index: Int, checked: Boolean, rule: TextFormattingRule, textRenderingService: TextRenderingService): Issue = {
    // The -1 limit keeps trailing empty strings, so mkString rebuilds the text with its trailing
    // newlines; a missing description splits into one empty line, which never matches a checklist.
    val lines = description.getOrElse("").split("\n", -1)
    // index counts checklist lines only, from 0; lift gives None for a negative index or one past
    // the last, and fold then returns this unchanged.
    lines.indices.filter(i => Issue.ChecklistLine.pattern.matcher(lines(i)).matches).lift(index).fold(this) { at =>
      // head ends at the opening bracket and tail starts at the closing one, so only the mark
      // between them changes: "  - [ ] buy" becomes "  - [x] buy" when checked.
      val Issue.ChecklistLine(head, tail) = lines(at)
      // Checking a line marked X writes a lowercase x, and unchecking writes a space; the
      // description is rewritten even when the mark already had that state.
      copy(description = Some(lines.updated(at, head + (if (checked) "x" else " ") + tail).mkString("\n")))
    }
  }
}

object Issue {
  /**
   * The whole line must match: optional indent, a -, * or + bullet, whitespace, then brackets
   * holding a space, x or X, then any text.
   */
  private val ChecklistLine = """(\s*[-*+]\s+\[)[ xX](\][\s\S]*)""".r

  /** An unsaved issue of the type, made by the user. */
  def create(projectId: ProjectId, issueKey: IssueKey, summary: String, description: String, priority: Priority, issueType: IssueType,
             createdUser: Option[User]): Issue =
    // IssueId(0) until IssueRepository.add replaces it; status, the other optional fields, created
    // and updated take the case class defaults, and the creator is also recorded as the updater.
    Issue(IssueId(0), projectId, issueKey, summary, issueType.id, Some(description), priority, createdUserId = createdUser.map(_.id),
      updatedUserId = createdUser.map(_.id))
}

/** The fields of a new issue. */
trait IssueConstructor {
  def projectId: ProjectId
  def summary: String
  def parentIssueId: Option[IssueId]
  def description: Option[String]
  def startDate: Option[LocalDate]
  def dueDate: Option[LocalDate]
  def estimatedHours: Option[Float]
  def actualHours: Option[Float]
  def issueTypeId: IssueTypeId
  def categoryId: List[CategoryId]
  def versionId: List[VersionId]
  def milestoneId: List[VersionId]
  def priorityId: Priority
  def assigneeId: Option[UserId]
  /**
   * addIssue rejects any id here that is not a member of the project.
   */
  def notifiedUserId: List[UserId]
  def attachmentId: List[TemporaryAttachmentId]
  def customField: List[CustomFieldParameter]
}

/** The changes of an issue: None keeps a field, Some(None) clears it. */
trait IssuePatch {
  def summary: Option[String]
  /**
   * An outer None keeps the current parent, Some(None) removes it, and Some(Some(id)) sets it.
   */
  def parentIssueId: Option[Option[IssueId]]
  def description: Option[Option[String]]
  def statusId: Option[Status]
  def resolutionId: Option[Option[Resolution]]
  def startDate: Option[Option[LocalDate]]
  def dueDate: Option[Option[LocalDate]]
  def estimatedHours: Option[Option[Float]]
  def actualHours: Option[Option[Float]]
  def issueTypeId: Option[IssueTypeId]
  def categoryId: Option[List[CategoryId]]
  def versionId: Option[List[VersionId]]
  def milestoneId: Option[List[VersionId]]
  def priorityId: Option[Priority]
  def assigneeId: Option[Option[UserId]]
  /**
   * Plain values rather than patches: they add to the update instead of replacing a stored field.
   */
  def notifiedUserId: List[UserId]
  def attachmentId: List[TemporaryAttachmentId]
  /**
   * updateIssue treats blank text as no comment.
   */
  def comment: Option[String]
  def customField: List[CustomFieldParameter]
}

/**
 * Each condition wraps a raw number that search compares with the value or id of the matching
 * issue field.
 */
case class IssueTypeCondition(value: Int)
case class CategoryCondition(value: Int)
case class VersionCondition(value: Int)
case class StatusCondition(id: Int)
case class PriorityCondition(id: Int)
case class ResolutionCondition(id: Int)
case class UserCondition(value: Int)

/**
 * id is the numeric form read by apply; apply throws IllegalArgumentException for any other
 * number, such as 5.
 */
sealed abstract class ParentChildIssueCondition(val id: Int)

object ParentChildIssueCondition {
  case object All          extends ParentChildIssueCondition(0)
  case object ExceptChild  extends ParentChildIssueCondition(1)
  case object Child        extends ParentChildIssueCondition(2)
  case object NotChildNotParent extends ParentChildIssueCondition(3)
  case object Parent       extends ParentChildIssueCondition(4)

  def apply(id: Int): ParentChildIssueCondition =
    List(All, ExceptChild, Child, NotChildNotParent, Parent).find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such condition: $id"))
}

sealed abstract class IssueSort

object IssueSort {
  case object SortId             extends IssueSort
  case object SortIssueType      extends IssueSort
  case object SortProject        extends IssueSort
  case object SortSummary        extends IssueSort
  case object SortCategory       extends IssueSort
  case object SortVersion        extends IssueSort
  case object SortMilestone      extends IssueSort
  case object SortPriority       extends IssueSort
  case object SortCreated        extends IssueSort
  case object SortStartDate      extends IssueSort
  case object SortDueDate        extends IssueSort
  case object SortEstimatedHours extends IssueSort
  case object SortActualHours    extends IssueSort
  case object SortUpdated        extends IssueSort
  case object SortCreatedUser    extends IssueSort
  case object SortAssignee       extends IssueSort
  case object SortStatus         extends IssueSort
  case object SortAttachment     extends IssueSort
  case object SortSharedFile     extends IssueSort
}

/** An issue search: each list matches any of its values, and the conditions all hold. */
case class FindIssueQuery(
    projectId: List[ProjectId] = Nil,
    issueTypeId: List[IssueTypeCondition] = Nil,
    categoryId: List[CategoryCondition] = Nil,
    versionId: List[VersionCondition] = Nil,
    milestoneId: List[VersionCondition] = Nil,
    status: List[StatusCondition] = Nil,
    priority: List[PriorityCondition] = Nil,
    assigneeId: List[UserCondition] = Nil,
    createdUserId: List[UserCondition] = Nil,
    resolution: List[ResolutionCondition] = Nil,
    createdFrom: Option[LocalDate] = None,
    createdTo: Option[LocalDate] = None,
    updatedFrom: Option[LocalDate] = None,
    updatedTo: Option[LocalDate] = None,
    startDateFrom: Option[LocalDate] = None,
    startDateTo: Option[LocalDate] = None,
    dueDateFrom: Option[LocalDate] = None,
    dueDateTo: Option[LocalDate] = None,
    parentChild: ParentChildIssueCondition = ParentChildIssueCondition.All,
    customFieldQuery: List[CustomFieldQuery] = Nil,
    attachment: Option[Boolean] = None,
    sharedFile: Option[Boolean] = None,
    sort: IssueSort = IssueSort.SortId,
    order: Order = Order.Descending,
    keyword: Option[String] = None,
    parentIssueId: List[IssueId] = Nil,
    offset: Option[Int] = None
) {
  /** A search over more than one project. */
  def isAllOver: Boolean = projectId.size != 1
}

@Singleton
class IssueRepository @Inject() (
    projectRepository: ProjectRepository,
    projectUserRepository: ProjectUserRepository,
    attachmentRepository: AttachmentRepository,
    issueSharedFileLinkRepository: IssueSharedFileLinkRepository,
    customFieldValueRepository: CustomFieldValueRepository,
    fullTextSearchService: FullTextSearchService,
    userWatchRepository: Provider[UserWatchRepository]
) {
  /**
   * Rows are keyed by issue id; private[model] lets code in the model package read the table
   * directly.
   */
  private[model] val issues = new Table[IssueId, Issue](_.id)

  private def inSpace(spaceId: SpaceId)(issue: Issue) =
    // An issue whose project is not in projectRepository.projects belongs to no space.
    projectRepository.projects.find(_.id == issue.projectId).exists(_.spaceId == spaceId)

  /** An all-digit string is an issue id, any other an issue key such as "KEY-12"; both only within the space. */
  def issueOfIdOrKey(spaceId: SpaceId, issueIdOrKey: String, attribute: Boolean)(implicit io: IOContext): Future[Issue] =
    // Deleted issues and issues of other spaces never match; "12" is compared with the id text and
    // "KEY-12" with the key, while an empty string passes forall(_.isDigit), is taken as an id and
    // matches nothing.
    issues.one(s"No such issue: $issueIdOrKey") { i =>
      !i.deleted && inSpace(spaceId)(i) &&
      (if (issueIdOrKey.forall(_.isDigit)) i.id.toString == issueIdOrKey else i.issueKey.toString == issueIdOrKey)
    }

  def issueOfId(issueId: IssueId, attribute: Boolean = false, withDeleted: Boolean = false)(implicit io: IOContext): Future[Issue] =
    // Deleted issues are found only with withDeleted.
    issues.one(s"No such issue: $issueId")(i => i.id == issueId && (withDeleted || !i.deleted))

  /**
   * Lets callers write issueOfId(id)(attribute) and supply the context implicitly or explicitly
   * through IssueOfIdCall.
   */
  def issueOfId(issueId: IssueId): IssueRepository.IssueOfIdCall = new IssueRepository.IssueOfIdCall(this, issueId)

  def add(issue: Issue)(implicit io: IOContext): Future[Issue] = issues.put(issue.copy(id = IssueId(issues.nextId())))

  def update(issue: Issue)(implicit io: IOContext): Future[Issue] = issues.put(issue)

  /** The next key number of the project; deleted issues keep theirs. */
  private[model] def nextKeyId(projectId: ProjectId): Int = (0 :: issues.filter(_.projectId == projectId).map(_.keyId)).max + 1

  def countIssuesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    Future.successful(issues.filter(i => !i.deleted && inSpace(spaceId)(i)).size.toLong)

  /** The project's newest issues, at most limit; closed ones only when isClosed. */
  def recentlyCreatedIssues(projectId: ProjectId, limit: Int, isClosed: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    // Newest means highest id; closed issues are dropped unless isClosed is set.
    Future.successful(
      issues.filter(i => i.projectId == projectId && !i.deleted && (isClosed || i.statusId != Status.Closed)).sortBy(-_.id.value).take(limit))

  def allIssuesOfId(ids: List[IssueId], withClosed: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    // Results follow table order, not the order of ids, and a repeated id yields its issue once.
    Future.successful(issues.filter(i => ids.contains(i.id) && !i.deleted && (withClosed || i.statusId != Status.Closed)))

  /** Removes at most limit issues of the project; returns how many. */
  def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int] = {
    // Takes the first limit issues in table order, deleted ones included; a limit of zero or less
    // removes nothing and returns 0.
    val ids = issues.filter(_.projectId == projectId).take(limit).map(_.id).toSet
    issues.remove(i => ids(i.id))
    Future.successful(ids.size)
  }

  def allIssuesOfQuery(query: FindIssueQuery)(space: Space, licence: Licence, userId: UserId, io: IOContext): Future[List[Issue]] =
    // offset skips that many results and no upper bound is applied; countIssuesOfQuery ignores the
    // offset.
    Future.successful(search(query, space.id, licence.attribute, Some(userId)).drop(query.offset.getOrElse(0)))

  def countIssuesOfQuery(query: FindIssueQuery)(space: Space, licence: Licence, userId: UserId, io: IOContext): Future[Int] =
    Future.successful(search(query, space.id, licence.attribute, Some(userId)).size)

  /** The issues of the space (of the user's projects, when given) that match the query, in its order. */
  private def search(query: FindIssueQuery, spaceId: SpaceId, attribute: Boolean, userId: Option[UserId]): List[Issue] = {
    // None means no membership restriction; otherwise only projects where the user appears in
    // projectUserRepository.members are searched.
    val visible  = userId.map(u => projectUserRepository.members.filter(_.user.id == u).map(_.projectId).toSet)
    // A blank or missing keyword adds no text condition; otherwise only ids returned by the
    // full-text search pass.
    val keywords = query.keyword.filter(_.trim.nonEmpty).map(k => fullTextSearchService.searchIssues(spaceId, k).toSet)
    val all      = issues.filter(i => !i.deleted && visible.forall(_(i.projectId)) && inSpace(spaceId)(i))
    // An empty condition list passes every issue; a non-empty one needs at least one match.
    def any[A](conditions: List[A])(test: A => Boolean) = conditions.isEmpty || conditions.exists(test)
    def within(d: Option[LocalDate], from: Option[LocalDate], to: Option[LocalDate]) =
      (from.isEmpty && to.isEmpty) || d.exists(v => from.forall(!v.isBefore(_)) && to.forall(!v.isAfter(_)))
    def has(ids: List[Int])(c: Int) = ids.contains(c)
    // Parents are found among the visible, non-deleted issues of the space, not among the query's
    // matches, so an issue whose only children are deleted does not count as a parent.
    val hasChildren = all.flatMap(_.parentIssueId).toSet
    val found = all.filter { i =>
      (query.projectId.isEmpty || query.projectId.contains(i.projectId)) &&
      any(query.issueTypeId)(_.value == i.issueTypeId.value) &&
      any(query.categoryId)(c => has(i.categoryIds.map(_.value))(c.value)) &&
      any(query.versionId)(c => has(i.versionIds.map(_.value))(c.value)) &&
      any(query.milestoneId)(c => has(i.milestoneIds.map(_.value))(c.value)) &&
      any(query.status)(_.id == i.statusId.id) &&
      any(query.priority)(_.id == i.priorityId.id) &&
      any(query.assigneeId)(c => i.assigneeId.exists(_.value == c.value)) &&
      any(query.createdUserId)(c => i.createdUserId.exists(_.value == c.value)) &&
      any(query.resolution)(c => i.resolution.exists(_.id == c.id)) &&
      any(query.parentIssueId)(p => i.parentIssueId.contains(p)) &&
      within(Some(i.created.toLocalDate), query.createdFrom, query.createdTo) &&
      within(Some(i.updated.toLocalDate), query.updatedFrom, query.updatedTo) &&
      within(i.startDate, query.startDateFrom, query.startDateTo) &&
      within(i.dueDate, query.dueDateFrom, query.dueDateTo) &&
      (query.parentChild match {
        case ParentChildIssueCondition.All               => true
        case ParentChildIssueCondition.ExceptChild       => i.parentIssueId.isEmpty
        case ParentChildIssueCondition.Child             => i.parentIssueId.isDefined
        case ParentChildIssueCondition.NotChildNotParent => i.parentIssueId.isEmpty && !hasChildren(i.id)
        case ParentChildIssueCondition.Parent            => hasChildren(i.id)
      }) &&
      query.attachment.filter(identity).forall(_ => attachmentRepository.attachments.find(_.issueId == i.id).isDefined) &&
      query.sharedFile.filter(identity).forall(_ => issueSharedFileLinkRepository.links.find(_._1 == i.id).isDefined) &&
      (!attribute || query.customFieldQuery.forall { q =>
        q.matches(customFieldValueRepository.values.find(v => v.issueId == i.id && v.customField.id == q.customField.id))
      }) &&
      keywords.forall(_(i.id))
    }
    // Keys are strings compared lexicographically; sortBy is stable, so equal keys keep table
    // order.
    val sorted = found.sortBy(sortKey(query.sort))
    // Descending reverses the whole sorted list, so ties also come out in reverse table order.
    if (query.order == Order.Ascending) sorted else sorted.reverse
  }

  private def sortKey(sort: IssueSort)(i: Issue): String = {
    // Adding 1e9 and padding to 20 characters with three decimals makes text order follow numeric
    // order for values above -1e9: 5 becomes "0000001000000005.000", and a missing value is the
    // empty string, which sorts first ascending.
    def number(n: Option[Double]) = n.fold("")(v => f"${v + 1e9}%020.3f")
    // Only the first id of a list counts; an empty list sorts like a missing value.
    def ids(xs: List[Int])        = number(xs.headOption.map(_.toDouble))
    sort match {
      case IssueSort.SortIssueType      => ids(List(i.issueTypeId.value))
      case IssueSort.SortProject        => ids(List(i.projectId.value))
      // Summaries compare by raw character codes, so case matters.
      case IssueSort.SortSummary        => i.summary
      case IssueSort.SortCategory       => ids(i.categoryIds.map(_.value))
      case IssueSort.SortVersion        => ids(i.versionIds.map(_.value))
      case IssueSort.SortMilestone      => ids(i.milestoneIds.map(_.value))
      case IssueSort.SortPriority       => ids(List(i.priorityId.id))
      case IssueSort.SortCreated        => i.created.toInstant.toString
      // ISO date text; issues without the date get the empty key.
      case IssueSort.SortStartDate      => i.startDate.fold("")(_.toString)
      case IssueSort.SortDueDate        => i.dueDate.fold("")(_.toString)
      case IssueSort.SortEstimatedHours => number(i.estimatedHours.map(_.toDouble))
      case IssueSort.SortActualHours    => number(i.actualHours.map(_.toDouble))
      case IssueSort.SortUpdated        => i.updated.toInstant.toString
      case IssueSort.SortCreatedUser    => ids(i.createdUserId.toList.map(_.value))
      case IssueSort.SortAssignee       => ids(i.assigneeId.toList.map(_.value))
      case IssueSort.SortStatus         => ids(List(i.statusId.id))
      // Attachments are counted at sort time, so each issue costs a scan of the attachment table.
      case IssueSort.SortAttachment     => number(Some(attachmentRepository.attachments.filter(_.issueId == i.id).size.toDouble))
      case IssueSort.SortSharedFile     => number(Some(issueSharedFileLinkRepository.links.filter(_._1 == i.id).size.toDouble))
      case IssueSort.SortId             => ids(List(i.id.value))
    }
  }

  /** Every id the query matches within the space, in its order. */
  def allIssueIdsOfQuery(spaceId: SpaceId, query: FindIssueQuery, attribute: Boolean)(implicit io: IOContext): Future[List[IssueId]] =
    // No user is passed, so results are not limited to any user's projects.
    Future.successful(search(query, spaceId, attribute, None).map(_.id))

  /** The parent's children of the statuses (any status when none is given) below maxId, in id order, at most count. */
  def allChildIssues(parentIssueId: IssueId, statuses: List[Status], maxId: Option[IssueId], count: Int, attribute: Boolean)(
      implicit io: IOContext): Future[List[Issue]] =
    // maxId is exclusive and an empty statuses list means any status; the result is in ascending
    // id order, cut to count.
    Future.successful(issues.filter(i => !i.deleted && i.parentIssueId.contains(parentIssueId) &&
      (statuses.isEmpty || statuses.contains(i.statusId)) && maxId.forall(i.id.value < _.value)).sortBy(_.id.value).take(count))

  def countChildIssues(parentIssueId: IssueId, status: Status)(implicit io: IOContext): Future[Int] =
    Future.successful(issues.filter(i => !i.deleted && i.parentIssueId.contains(parentIssueId) && i.statusId == status).size)

  /** The project's issues of the condition whose key or summary holds the text, below maxId, newest first, at most count. */
  def allIssuesOfParentChild(spaceId: SpaceId, projectId: ProjectId, condition: ParentChildIssueCondition, query: String, maxId: Option[IssueId],
                             count: Int, attribute: Boolean)(implicit io: IOContext): Future[List[Issue]] = {
    val text = query.trim.toLowerCase
    // The query's default sort and order put the highest id first; a blank text matches every
    // issue, because contains("") is true.
    Future.successful(search(FindIssueQuery(projectId = List(projectId), parentChild = condition), spaceId, attribute, None).filter { i =>
      maxId.forall(i.id.value < _.value) && (i.issueKey.toString.toLowerCase.contains(text) || i.summary.toLowerCase.contains(text))
    }.take(count))
  }

  private def notClosed(userId: UserId, of: Issue => Option[UserId]) =
    // Deleted and closed issues are excluded; the order is newest updated second first, with ties
    // by highest id.
    issues.filter(i => !i.deleted && i.statusId != Status.Closed && of(i).contains(userId)).sortBy(i => (-i.updated.toEpochSecond, -i.id.value))

  private def watching(userId: UserId) = {
    // The watch repository is resolved through the Provider on each call; unlike notClosed,
    // watched issues include closed ones.
    val ids = userWatchRepository.get().watches.filter(_.userId == userId).map(_.issueId).toSet
    issues.filter(i => !i.deleted && ids(i.id)).sortBy(i => (-i.updated.toEpochSecond, -i.id.value))
  }

  def allIssuesOfNotClosedByCreated(userId: UserId, attribute: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future.successful(notClosed(userId, _.createdUserId))

  def allIssuesOfNotClosedByAssigned(userId: UserId, attribute: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future.successful(notClosed(userId, _.assigneeId))

  def allIssuesOfMyWatchingIssue(userId: UserId, attribute: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future.successful(watching(userId))

  def countNotClosedByAssigned(userId: UserId)(implicit io: IOContext): Future[Int] = Future.successful(notClosed(userId, _.assigneeId).size)

  def countNotClosedByCreated(userId: UserId)(implicit io: IOContext): Future[Int] = Future.successful(notClosed(userId, _.createdUserId).size)

  def countMyWatchingIssue(userId: UserId)(implicit io: IOContext): Future[Int] = Future.successful(watching(userId).size)

  def issueKeyOfIssue(issueId: IssueId)(implicit io: IOContext): Future[String] =
    // Fails with NoSuchElementException for an unknown id; a deleted issue still returns its key.
    issues.find(_.id == issueId).fold(Future.failed[String](new NoSuchElementException(s"No such issue: $issueId")))(i =>
      Future.successful(i.issueKey.toString))
}

object IssueRepository {
  /** The curried forms of issueOfId. */
  final class IssueOfIdCall(repository: IssueRepository, issueId: IssueId) {
    /**
     * Both apply forms pass attribute through and leave withDeleted at false.
     */
    def apply(attribute: Boolean)(implicit io: IOContext): Future[Issue] = repository.issueOfId(issueId, attribute)

    /**
     * DummyImplicit gives this overload a different erased signature; without it, it would clash
     * with the form that takes io implicitly.
     */
    def apply(attribute: Boolean, io: IOContext)(implicit d: DummyImplicit): Future[Issue] = repository.issueOfId(issueId, attribute)(io)
  }
}

/** The links between issues and shared files. */
@Singleton
class IssueSharedFileLinkRepository {
  /**
   * Each row is an (issue, shared file) pair and is its own key.
   */
  private[model] val links = new Table[(IssueId, backlog.domain.model.sharedfile.SharedFileId), (IssueId, backlog.domain.model.sharedfile.SharedFileId)](identity)

  def remove(issueId: IssueId, sharedFileId: backlog.domain.model.sharedfile.SharedFileId)(implicit io: IOContext): Future[Unit] =
    links.remove(_ == (issueId, sharedFileId))
}

case class UserRecentIssue(id: Int, userId: UserId, projectId: ProjectId, issueId: IssueId, updated: ZonedDateTime)

@Singleton
class UserRecentIssueRepository {
  private[model] val recents = new Table[Int, UserRecentIssue](_.id)

  /** The user's views, newest first. */
  def recentlyViewedIssues(userId: UserId, pagination: backlog.support.OffsetPagination)(implicit io: IOContext): Future[List[UserRecentIssue]] =
    // Rows are ordered by ascending id before the pagination window is applied.
    Future.successful(pagination.page(recents.filter(_.userId == userId).sortBy(_.id)))

  def remove(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Unit] = recents.remove(r => r.userId == userId && r.issueId == issueId)

  /**
   * The caller's id is replaced by the table's next one.
   */
  def add(recent: UserRecentIssue)(implicit io: IOContext): Future[UserRecentIssue] = recents.put(recent.copy(id = recents.nextId()))

  def optUserRecentIssue(userId: UserId, projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Option[UserRecentIssue]] =
    // All three ids must match; None when the user has not viewed the issue in that project.
    Future.successful(recents.find(r => r.userId == userId && r.projectId == projectId && r.issueId == issueId))
}

/** The issue changed after the client loaded it. */
class IssueUpdateConflictException(message: String) extends RuntimeException(message)
