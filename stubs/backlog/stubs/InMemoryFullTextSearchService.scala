package backlog.stubs

// Stand-in for the full-text search engine: an in-memory index of each issue's key, summary,
// description and comments, and of each wiki page's name and content, searched word by word,
// ignoring case.

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.issue.{ Issue, IssueId }
import backlog.domain.model.project.Project
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{ Wiki, WikiId }
import com.typesafe.scalalogging.LazyLogging

import scala.collection.JavaConverters._

@Singleton
class InMemoryFullTextSearchService extends FullTextSearchService with LazyLogging {
  private val index = new ConcurrentHashMap[IssueId, (SpaceId, String)]()

  override def addIssueIndex(spaceId: SpaceId, issue: Issue, issueKey: String, commentContents: List[String]): Unit =
    index.put(issue.id, spaceId -> (issueKey :: issue.summary :: issue.description.toList ::: commentContents).mkString("\n").toLowerCase)

  override def deleteSolrIssueIndex(issueId: IssueId): Unit = index.remove(issueId)

  override def deleteLuceneIssueIndex(spaceId: SpaceId, issueId: IssueId): Unit = index.remove(issueId)

  override def searchIssues(spaceId: SpaceId, keyword: String): List[IssueId] = {
    val words = keyword.toLowerCase.split("\\s+").filter(_.nonEmpty)
    index.asScala.collect { case (id, (space, text)) if space == spaceId && words.forall(text.contains) => id }.toList
  }

  private val pages = new ConcurrentHashMap[WikiId, (SpaceId, String)]()

  override def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Unit = {
    pages.put(wiki.id, spaceId -> (project.projectKey :: wiki.name :: wiki.content.toList).mkString("\n").toLowerCase)
    logger.info(s"page ${wiki.id} indexed")
  }

  override def deletePageIndex(wikiId: WikiId): Unit = {
    pages.remove(wikiId)
    logger.info(s"page $wikiId removed from the index")
  }

  /** Nothing to compact in memory: it reports the index's size. */
  override def optimizePageIndex(): Unit = logger.info(s"page index optimized: ${pages.size} pages")

  /** The indexed pages of the space that hold every word of the keyword. */
  def searchPages(spaceId: SpaceId, keyword: String): List[WikiId] = {
    val words = keyword.toLowerCase.split("\\s+").filter(_.nonEmpty)
    pages.asScala.collect { case (id, (space, text)) if space == spaceId && words.forall(text.contains) => id }.toList
  }
}
