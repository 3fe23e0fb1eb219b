package backlog.domain.model.issue

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class IssueId(value: Int) {
  override def toString: String = value.toString
}

case class IssueKey(projectKey: String, keyId: Int) {
  override def toString: String = s"$projectKey-$keyId"
}

case class Issue(id: IssueId, projectId: ProjectId, issueKey: IssueKey, summary: String, deleted: Boolean = false)

@Singleton
class IssueRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val issues = new Table[IssueId, Issue](_.id)

  private def inSpace(spaceId: SpaceId)(issue: Issue) =
    projectRepository.projects.find(_.id == issue.projectId).exists(_.spaceId == spaceId)

  /** An all-digit string is an issue id, any other an issue key such as "KEY-12"; both only within the space. */
  def issueOfIdOrKey(spaceId: SpaceId, issueIdOrKey: String, attribute: Boolean)(implicit io: IOContext): Future[Issue] =
    issues.one(s"No such issue: $issueIdOrKey") { i =>
      !i.deleted && inSpace(spaceId)(i) &&
      (if (issueIdOrKey.forall(_.isDigit)) i.id.toString == issueIdOrKey else i.issueKey.toString == issueIdOrKey)
    }

  def issueOfId(issueId: IssueId, attribute: Boolean)(implicit io: IOContext): Future[Issue] =
    issues.one(s"No such issue: $issueId")(i => i.id == issueId && !i.deleted)

  def countIssuesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    Future.successful(issues.filter(i => !i.deleted && inSpace(spaceId)(i)).size.toLong)
}

case class CommentId(value: Int) {
  override def toString: String = value.toString
}

case class Comment(id: CommentId, issueId: IssueId, content: Option[String])

@Singleton
class CommentRepository {
  private[model] val comments = new Table[CommentId, Comment](_.id)

  def commentOfId(commentId: CommentId)(implicit io: IOContext): Future[Comment] =
    comments.one(s"No such comment: $commentId")(_.id == commentId)
}
