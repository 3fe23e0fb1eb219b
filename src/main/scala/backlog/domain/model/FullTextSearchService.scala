package backlog.domain.model

import backlog.domain.model.issue.{ Issue, IssueId }
import backlog.domain.model.space.SpaceId
import backlog.domain.model.project.Project
import backlog.domain.model.wiki.{ Wiki, WikiId }

/**
 * The full-text search engine, an outside server; see stubs/ for the stand-in.
 */
trait FullTextSearchService {
  def addIssueIndex(spaceId: SpaceId, issue: Issue, issueKey: String, commentContents: List[String]): Unit

  def deleteSolrIssueIndex(issueId: IssueId): Unit

  def deleteLuceneIssueIndex(spaceId: SpaceId, issueId: IssueId): Unit

  /** The indexed issues of the space that hold every word of the keyword. */
  def searchIssues(spaceId: SpaceId, keyword: String): List[IssueId]

  def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Unit

  def deletePageIndex(wikiId: WikiId): Unit

  def optimizePageIndex(): Unit
}

object FullTextSearchService {
  /** Comments are indexed until their characters reach this. */
  val commentIndexingMaxCharLength: Int = 100000
}
