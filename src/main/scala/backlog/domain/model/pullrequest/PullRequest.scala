package backlog.domain.model.pullrequest

import javax.inject.Singleton

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class PullRequestId(value: Int) {
  override def toString: String = value.toString
}

case class PullRequest(id: PullRequestId, projectId: ProjectId, repositoryId: GitRepositoryId, number: Int, summary: String,
                       issueId: Option[IssueId], createdUserId: Option[UserId])

@Singleton
class PullRequestRepository {
  private[model] val pullRequests = new Table[PullRequestId, PullRequest](_.id)

  def pullRequestOfNumber(repositoryId: GitRepositoryId, number: Int)(implicit io: IOContext): Future[PullRequest] =
    pullRequests.one(s"No such pull request: $number")(p => p.repositoryId == repositoryId && p.number == number)

  def pullRequestOfId(pullRequestId: PullRequestId)(implicit io: IOContext): Future[PullRequest] =
    pullRequests.one(s"No such pull request: $pullRequestId")(_.id == pullRequestId)

  def countByCreatedOrAssigned(userId: UserId)(implicit io: IOContext): Future[Int] =
    Future.successful(pullRequests.filter(_.createdUserId.contains(userId)).size)

  /** The user's own pull requests within the projects. */
  def allMyRequest(userId: UserId, projectIds: List[ProjectId])(implicit io: IOContext): Future[List[PullRequest]] =
    Future.successful(pullRequests.filter(p => p.createdUserId.contains(userId) && projectIds.contains(p.projectId)))
}

case class PullRequestCommentId(value: Int) {
  override def toString: String = value.toString
}

case class PullRequestComment(id: PullRequestCommentId, pullRequestId: PullRequestId, content: Option[String], createdUserId: Option[UserId])

@Singleton
class PullRequestCommentRepository {
  private[model] val comments = new Table[PullRequestCommentId, PullRequestComment](_.id)

  def commentOfId(commentId: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] =
    comments.one(s"No such pull request comment: $commentId")(_.id == commentId)
}

case class PullRequestAttachment(id: Int, pullRequestId: PullRequestId, name: String, size: Long)

@Singleton
class PullRequestAttachmentRepository {
  private[model] val attachments = new Table[Int, PullRequestAttachment](_.id)

  def allAttachmentOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[List[PullRequestAttachment]] =
    Future.successful(attachments.filter(_.pullRequestId == pullRequestId))
}
