/*
 * Bundles what a page needs to step from one issue to its neighbours in a search result: the
 * query, list size, current position and adjacent issues. It also trims summary text to fit how
 * many neighbour links are shown.
 */
package backlog
package application.web.issue

import backlog.domain.model.issue._
import backlog.application.web.support._

case class IssueNaviHelper(
  query: Option[WebFindIssueQuery],
  numIssues: Int,
  currentIssueIndex: Int,
  issue: Issue,
  prevIssue: Option[Issue],
  nextIssue: Option[Issue],
  resultIds: List[IssueId]
) {
  // Shorter summaries when both the prev and next links are shown
  private val (naviChopLength, summaryChopLength) = {
    // With both neighbours present, summaries are chopped to length 28; with neither, 64; with
    // exactly one, 36.
    if (hasPrev && hasNext) (8, 28)
    else if (!hasPrev && !hasNext) (10, 64)
    else (10, 36)
  }
  val queryString: String = query map { WebFindIssueQuery.queryString(_) } getOrElse ""

  /**
   * Empty when there is no query or the query has no keyword.
   */
  val keyword = query flatMap { _.underlying.keyword } getOrElse ""

  val isAllOver = query exists { _.underlying.isAllOver }

  def choppedIssueSummary: String =
    TextSupport.chopByLength(issue.summary, summaryChopLength)

  /**
   * Uses the length chosen above from the prev/next combination; the Int overload lets a caller
   * pick another length.
   */
  def choppedPrevIssueSummary: String = choppedPrevIssueSummary(summaryChopLength)

  def choppedPrevIssueSummary(length: Int): String =
    // Empty string when there is no previous issue.
    prevIssue map { i => TextSupport.chopByLength(i.summary, length) } getOrElse ""

  def choppedNextIssueSummary: String = choppedNextIssueSummary(summaryChopLength)

  def choppedNextIssueSummary(length: Int): String =
    nextIssue map { i => TextSupport.chopByLength(i.summary, length) } getOrElse ""

  def hasPrev: Boolean = prevIssue.isDefined

  def hasNext: Boolean = nextIssue.isDefined

  /**
   * Defaults to 0 when there is no query or the query has no offset.
   */
  def findIssueOffset: Int = query flatMap { _.underlying.offset } getOrElse 0

  /**
   * Not checked against hasPrev, so at index 0 this is -1.
   */
  def prevIssueIndex: Int = currentIssueIndex - 1

  def nextIssueIndex: Int = currentIssueIndex + 1
}
