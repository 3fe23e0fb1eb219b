package backlog.domain.model.watch

import javax.inject.Singleton

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class WatchId(value: Int) {
  override def toString: String = value.toString
}

case class UserWatch(id: WatchId, userId: UserId, projectId: ProjectId, issueId: IssueId)

@Singleton
class UserWatchRepository {
  private[model] val watches = new Table[WatchId, UserWatch](_.id)

  def userWatchOfId(watchId: WatchId)(implicit io: IOContext): Future[UserWatch] =
    watches.one(s"No such watch: $watchId")(_.id == watchId)
}
