package backlog.stubs

// Stand-in for the full-text search engine: an in-memory index of each issue's key, summary,
// description and comments, searched word by word, ignoring case.

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.issue.{ Issue, IssueId }
import backlog.domain.model.space.SpaceId

import scala.collection.JavaConverters._

@Singleton
class InMemoryFullTextSearchService extends FullTextSearchService {
  private val index = new ConcurrentHashMap[IssueId, (SpaceId, String)]()

  override def addIssueIndex(spaceId: SpaceId, issue: Issue, issueKey: String, commentContents: List[String]): Unit =
    index.put(issue.id, spaceId -> (issueKey :: issue.summary :: issue.description.toList ::: commentContents).mkString("\n").toLowerCase)

  override def deleteSolrIssueIndex(issueId: IssueId): Unit = index.remove(issueId)

  override def deleteLuceneIssueIndex(spaceId: SpaceId, issueId: IssueId): Unit = index.remove(issueId)

  override def searchIssues(spaceId: SpaceId, keyword: String): List[IssueId] = {
    val words = keyword.toLowerCase.split("\\s+").filter(_.nonEmpty)
    index.asScala.collect { case (id, (space, text)) if space == spaceId && words.forall(text.contains) => id }.toList
  }
}
