package backlog.domain.model.sharedfile

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class SharedFileId(value: Int) {
  override def toString: String = value.toString
}

case class SharedFile(id: SharedFileId, projectId: ProjectId, dir: String, name: String, createdUserId: Option[UserId],
                      updatedUserId: Option[UserId], updated: ZonedDateTime)

@Singleton
class SharedFileRepository {
  private[model] val files = new Table[SharedFileId, SharedFile](_.id)

  def allFilesOfIds(projectId: ProjectId, ids: List[SharedFileId])(implicit io: IOContext): Future[List[SharedFile]] =
    Future.successful(files.filter(f => f.projectId == projectId && ids.contains(f.id)))

  /** The project's files, the latest updated first, at most limit. */
  def recentlyUpdatedFiles(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[SharedFile]] =
    Future.successful(files.filter(_.projectId == projectId).sortBy(f => (-f.updated.toEpochSecond, -f.id.value)).take(limit))
}
