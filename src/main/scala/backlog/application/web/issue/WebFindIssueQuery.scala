/*
 * Turns issue search conditions from a URL-style query string into a FindIssueQuery plus two
 * web-only settings, and writes them back into that form. apply splits the text into a map of keys
 * to value lists and reads each condition under a prefix that defaults to "condition". queryString
 * walks the same keys in reverse, using the same date pattern and the sort names from
 * sortAsString. resolveIssueSort and sortAsString must stay in step for a sort to survive a round
 * trip. Values that fail to parse are dropped quietly instead of raising an error.
 */
package backlog.application.web.issue

import java.time.LocalDate

import backlog.domain.model.space.UserId
import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.issue._
import backlog.domain.model.project.ProjectId
import backlog.support.Order

import scala.util.control.Exception.allCatch

/**
 * Keeps the parsed custom-field conditions in their web form next to the domain query, so that
 * queryString can write them back under their original keys.
 */
case class WebFindIssueQuery(underlying: FindIssueQuery, simpleSearch: Boolean, customFields: List[WebCustomFieldQuery])

object WebFindIssueQuery {
  /**
   * Parsing and formatting share this pattern: a four-digit year, then month and day each padded
   * to two digits, separated by slashes.
   */
  val datePattern = "yyyy/MM/dd"
  val dateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern(datePattern)

  /**
   * These strings are the sort names used in the query string; both match blocks below compare
   * against them.
   */
  val SortKey           = "ID"
  val SortIssueType     = "ISSUE_TYPE"
  val SortProject       = "PROJECT"
  val SortSummary       = "SUMMARY"
  val SortCategory      = "COMPONENT"
  val SortVersion       = "VERSION"
  val SortMilestone     = "MILESTONE"
  val SortPriority      = "PRIORITY"
  val SortCreated       = "CREATED"
  val SortStartDate     = "START_DATE"
  val SortDueDate       = "LIMIT_DATE"
  val SortEstimatedHours = "ESTIMATED_HOURS"
  val SortActualHours    = "ACTUAL_HOURS"
  val SortUpdated       = "UPDATED"
  val SortCreatedUser   = "CREATED_USER_ID"
  val SortAssignee      = "ASSIGNER"
  val SortStatus        = "STATUS"
  val SortAttachment    = "FILE_ATTACHMENT"
  val SortSharedFile    = "FILE_SHARED"

  def apply(queryString: String, customFields: List[CustomField], conditionName: String = "condition"): WebFindIssueQuery = {
    // Pairs split into exactly two parts are kept. "a=" splits to one part because trailing empty
    // strings are removed, and "a=b=c" splits to three, so both are dropped. A repeated key keeps
    // all its values in order. Keys and values are not URL-decoded.
    val dataMap     = queryString.split("&").toList.map(_.split("=")).collect { case Array(k, v) => (k, v) }.groupBy { _._1 }.mapValues(_.map(_._2))
    // Unlike the other keys, projectId is read without the condition prefix, and queryString
    // writes it the same way.
    val projectId   = getIntList("projectId", dataMap).map(ProjectId.apply)
    val issueTypeId = getIntList(s"${conditionName}.issueTypeId", dataMap).map(IssueTypeCondition.apply)
    val categoryId  = getIntList(s"${conditionName}.componentId", dataMap).map(CategoryCondition.apply)
    val versionId   = getIntList(s"${conditionName}.versionId", dataMap).map(VersionCondition.apply)
    // Milestones are read from the fixedVersionId key but are wrapped in the same VersionCondition
    // type as versions.
    val milestoneId = getIntList(s"${conditionName}.fixedVersionId", dataMap).map(VersionCondition.apply)
    val status      = getIntList(s"${conditionName}.statusId", dataMap).map(StatusCondition.apply)
    val priority    = getIntList(s"${conditionName}.priority", dataMap).map(PriorityCondition.apply)
    val assigneeId  = getIntList(s"${conditionName}.assignerId", dataMap).map(UserCondition.apply)
    val createdUserId = getIntList(s"${conditionName}.createdUserId", dataMap).map(UserCondition.apply)
    val resolution  = getIntList(s"${conditionName}.resolutionId", dataMap).map(ResolutionCondition.apply)
    // Each integer is passed to ParentChildIssueCondition, and any value whose construction throws
    // is skipped. The first one that succeeds is used, and All is the default when none does.
    val parentChild = getIntList(s"${conditionName}.parentChild", dataMap).flatMap(v => allCatch opt ParentChildIssueCondition(v)).headOption
      .getOrElse(ParentChildIssueCondition.All)
    val parentIssueId     = getIntList(s"${conditionName}.parentIssueId", dataMap).map(IssueId.apply)
    val createdFrom       = getLocalDate(s"${conditionName}.createdRange.begin", dataMap)
    val createdTo         = getLocalDate(s"${conditionName}.createdRange.end", dataMap)
    val updatedFrom       = getLocalDate(s"${conditionName}.updatedRange.begin", dataMap)
    val updatedTo         = getLocalDate(s"${conditionName}.updatedRange.end", dataMap)
    val startDateFrom     = getLocalDate(s"${conditionName}.startDateRange.begin", dataMap)
    val startDateTo       = getLocalDate(s"${conditionName}.startDateRange.end", dataMap)
    val dueDateFrom       = getLocalDate(s"${conditionName}.limitDateRange.begin", dataMap)
    val dueDateTo         = getLocalDate(s"${conditionName}.limitDateRange.end", dataMap)
    // The attachment and shared-file flags share one "file" key, and only its first valid integer
    // counts. 1 gives Some(true) and Some(false), 2 gives the reverse, any other number gives
    // Some(false) for both, and no value gives None for both.
    val attachment        = getIntList(s"${conditionName}.file", dataMap).headOption.map(_ == 1)
    val sharedFile        = getIntList(s"${conditionName}.file", dataMap).headOption.map(_ == 2)
    // A missing sort falls back to "ID". An unrecognised name also resolves to SortId through the
    // default case of resolveIssueSort.
    val sort              = resolveIssueSort(dataMap.getOrElse(s"${conditionName}.sort", Nil).headOption.getOrElse(WebFindIssueQuery.SortKey))
    // String.toBoolean accepts only "true" or "false", ignoring case. Anything else, or no value,
    // gives false before it is passed to Order.apply.
    val order             = Order.apply(getBoolean(s"${conditionName}.order", dataMap).getOrElse(false))
    // The keyword is the first raw value for the key, taken as it stands.
    val keyword           = dataMap.getOrElse(s"${conditionName}.query", Nil).headOption
    val simpleSearch      = getBoolean(s"${conditionName}.simpleSearch", dataMap).getOrElse(false)
    val offset            = getInt(s"${conditionName}.offset", dataMap)
    // Custom-field conditions are read from the same key map, guided by the given field
    // definitions.
    val webCustomFieldQuery = WebCustomFieldQuery.fromMap(customFields, dataMap)
    val customFieldQuery    = webCustomFieldQuery.map(_.toCustomFieldQuery)

    val query = FindIssueQuery(
      projectId,
      issueTypeId,
      categoryId,
      versionId,
      milestoneId,
      status,
      priority,
      assigneeId,
      createdUserId,
      resolution,
      createdFrom,
      createdTo,
      updatedFrom,
      updatedTo,
      startDateFrom,
      startDateTo,
      dueDateFrom,
      dueDateTo,
      parentChild,
      customFieldQuery,
      attachment,
      sharedFile,
      sort,
      order,
      keyword,
      parentIssueId,
      offset
    )
    WebFindIssueQuery(query, simpleSearch, webCustomFieldQuery)
  }

  /**
   * Pairs are joined in a fixed order with "&" and "=". Values, the keyword included, are not
   * URL-encoded.
   */
  def queryString(webQuery: WebFindIssueQuery, conditionName: String = "condition"): String = {
    val query = webQuery.underlying

    val buf = scala.collection.mutable.ListBuffer[(String, String)]()
    buf ++= query.projectId.map(v => "projectId" -> v.value.toString)
    buf ++= query.issueTypeId.map(v => s"${conditionName}.issueTypeId" -> v.value.toString)
    buf ++= query.categoryId.map(v => s"${conditionName}.componentId" -> v.value.toString)
    buf ++= query.versionId.map(v => s"${conditionName}.versionId" -> v.value.toString)
    buf ++= query.milestoneId.map(v => s"${conditionName}.fixedVersionId" -> v.value.toString)
    buf ++= query.status.map(v => s"${conditionName}.statusId" -> v.id.toString)
    buf ++= query.priority.map(v => s"${conditionName}.priority" -> v.id.toString)
    buf ++= query.assigneeId.map(v => s"${conditionName}.assignerId" -> v.value.toString)
    buf ++= query.createdUserId.map(v => s"${conditionName}.createdUserId" -> v.value.toString)
    buf ++= query.resolution.map(v => s"${conditionName}.resolutionId" -> v.id.toString)
    // The parent/child condition is always written, using its numeric id, even when it is the
    // default All.
    buf += s"${conditionName}.parentChild" -> query.parentChild.id.toString
    buf ++= query.parentIssueId.map(v => s"${conditionName}.parentIssueId" -> v.value.toString)
    buf ++= query.createdFrom.map(d => s"${conditionName}.createdRange.begin" -> d.format(dateTimeFormatter)).toList
    buf ++= query.createdTo.map(d => s"${conditionName}.createdRange.end" -> d.format(dateTimeFormatter)).toList
    buf ++= query.updatedFrom.map(d => s"${conditionName}.updatedRange.begin" -> d.format(dateTimeFormatter)).toList
    buf ++= query.updatedTo.map(d => s"${conditionName}.updatedRange.end" -> d.format(dateTimeFormatter)).toList
    buf ++= query.startDateFrom.map(d => s"${conditionName}.startDateRange.begin" -> d.format(dateTimeFormatter)).toList
    buf ++= query.startDateTo.map(d => s"${conditionName}.startDateRange.end" -> d.format(dateTimeFormatter)).toList
    buf ++= query.dueDateFrom.map(d => s"${conditionName}.limitDateRange.begin" -> d.format(dateTimeFormatter)).toList
    buf ++= query.dueDateTo.map(d => s"${conditionName}.limitDateRange.end" -> d.format(dateTimeFormatter)).toList
    // Only flags set to true are written. If both are true, two "file" entries appear; apply reads
    // only the first, 1, so sharedFile comes back as false.
    buf ++= query.attachment.filter(c => c).map(c => s"${conditionName}.file" -> "1").toList
    buf ++= query.sharedFile.filter(c => c).map(c => s"${conditionName}.file" -> "2").toList
    // The sort and order are always written, so a query built with defaults still gives explicit
    // sort and order entries.
    buf += s"${conditionName}.sort"        -> sortAsString(query.sort)
    buf += s"${conditionName}.order"       -> query.order.toBoolean.toString
    buf ++= query.keyword.map(q => s"${conditionName}.query" -> q).toList
    buf += s"${conditionName}.simpleSearch" -> webQuery.simpleSearch.toString
    // apply never reads allOver, so this entry does not affect a parsed query.
    buf += s"${conditionName}.allOver"     -> query.isAllOver.toString
    // A missing offset is written as 0. Parsing the output again gives Some(0) rather than None.
    buf += s"${conditionName}.offset"      -> query.offset.getOrElse(0).toString
    // Each custom-field query supplies its own key/value pairs, which are added after the fixed
    // conditions.
    buf ++= webQuery.customFields.flatMap(_.toTupleList)
    buf.toList.map { case (k, v) => s"${k}=${v}" }.mkString("&")
  }

  /**
   * Returns the first value for the key that parses as an Int. Earlier values that fail to parse
   * are skipped rather than ending the search.
   */
  private[this] def getInt(key: String, dataMap: Map[String, List[String]]): Option[Int] = getIntList(key, dataMap).headOption
  private[this] def getIntList(key: String, dataMap: Map[String, List[String]]): List[Int] =
    // Non-numeric values are dropped one by one, so "1", "x", "3" gives List(1, 3).
    dataMap.getOrElse(key, Nil).flatMap(v => allCatch opt v.toInt)
  private[this] def getBoolean(key: String, dataMap: Map[String, List[String]]): Option[Boolean] =
    dataMap.getOrElse(key, Nil).flatMap(v => allCatch opt v.toBoolean).headOption
  private[this] def getLocalDate(key: String, dataMap: Map[String, List[String]]): Option[LocalDate] =
    // Dates are parsed strictly with the shared pattern, and the first value that parses wins. A
    // value that is not padded to the pattern fails to parse and is skipped.
    dataMap.getOrElse(key, Nil).flatMap(v => allCatch opt LocalDate.parse(v, dateTimeFormatter)).headOption

  /**
   * The default case maps any IssueSort not listed here to "ID". Such a sort is therefore written
   * back as SortId.
   */
  def sortAsString(sort: IssueSort): String = sort match {
    case IssueSort.SortId            => SortKey
    case IssueSort.SortIssueType     => SortIssueType
    case IssueSort.SortProject       => SortProject
    case IssueSort.SortSummary       => SortSummary
    case IssueSort.SortCategory      => SortCategory
    case IssueSort.SortVersion       => SortVersion
    case IssueSort.SortMilestone     => SortMilestone
    case IssueSort.SortPriority      => SortPriority
    case IssueSort.SortCreated       => SortCreated
    case IssueSort.SortStartDate     => SortStartDate
    case IssueSort.SortDueDate       => SortDueDate
    case IssueSort.SortEstimatedHours => SortEstimatedHours
    case IssueSort.SortActualHours    => SortActualHours
    case IssueSort.SortUpdated       => SortUpdated
    case IssueSort.SortCreatedUser   => SortCreatedUser
    case IssueSort.SortAssignee      => SortAssignee
    case IssueSort.SortStatus        => SortStatus
    case IssueSort.SortAttachment    => SortAttachment
    case IssueSort.SortSharedFile    => SortSharedFile
    case _                           => SortKey
  }

  /**
   * Matching is exact and case-sensitive, so "id" is not matched directly and falls through to
   * SortId.
   */
  def resolveIssueSort(text: String): IssueSort = text match {
    case SortKey           => IssueSort.SortId
    case SortIssueType     => IssueSort.SortIssueType
    case SortProject       => IssueSort.SortProject
    case SortSummary       => IssueSort.SortSummary
    case SortCategory      => IssueSort.SortCategory
    case SortVersion       => IssueSort.SortVersion
    case SortMilestone     => IssueSort.SortMilestone
    case SortPriority      => IssueSort.SortPriority
    case SortCreated       => IssueSort.SortCreated
    case SortStartDate     => IssueSort.SortStartDate
    case SortDueDate       => IssueSort.SortDueDate
    case SortEstimatedHours => IssueSort.SortEstimatedHours
    case SortActualHours    => IssueSort.SortActualHours
    case SortUpdated       => IssueSort.SortUpdated
    case SortCreatedUser   => IssueSort.SortCreatedUser
    case SortAssignee      => IssueSort.SortAssignee
    case SortStatus        => IssueSort.SortStatus
    case SortAttachment    => IssueSort.SortAttachment
    case SortSharedFile    => IssueSort.SortSharedFile
    case _                 => IssueSort.SortId
  }

  /**
   * Builds a query that filters only by the given assignee. Every other FindIssueQuery field takes
   * its default value, and there are no custom fields.
   */
  def queryOfAssignee(assigneeId: UserId) =
    WebFindIssueQuery(FindIssueQuery(assigneeId = List(UserCondition(assigneeId.value))), simpleSearch = false, customFields = Nil)
}
