package backlog.domain.model.sharedfile

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Issue, IssueId, IssueSharedFileLinkRepository }

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class SharedFileId(value: Int) {
  override def toString: String = value.toString
}

case class SharedFile(id: SharedFileId, projectId: ProjectId, dir: String, name: String, createdUserId: Option[UserId],
                      updatedUserId: Option[UserId], updated: ZonedDateTime)

@Singleton
class SharedFileRepository @Inject() (issueSharedFileLinkRepository: IssueSharedFileLinkRepository) {
  private[model] val files = new Table[SharedFileId, SharedFile](_.id)

  def fileOfId(projectId: ProjectId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[SharedFile] =
    files.one(s"No such shared file: $sharedFileId")(f => f.id == sharedFileId && f.projectId == projectId)

  def allFilesOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[SharedFile]] = {
    val ids = issueSharedFileLinkRepository.links.filter(_._1 == issueId).map(_._2)
    Future.successful(files.filter(f => ids.contains(f.id)))
  }

  /** The file only when the issue links it. */
  def fileOfIssue(issueId: IssueId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[SharedFile] =
    files.one(s"No shared file $sharedFileId on issue $issueId")(f =>
      f.id == sharedFileId && issueSharedFileLinkRepository.links.find(_ == (issueId, sharedFileId)).isDefined)

  def allFilesOfIds(projectId: ProjectId, ids: List[SharedFileId])(implicit io: IOContext): Future[List[SharedFile]] =
    Future.successful(files.filter(f => f.projectId == projectId && ids.contains(f.id)))

  /** The project's files, the latest updated first, at most limit. */
  def recentlyUpdatedFiles(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[SharedFile]] =
    Future.successful(files.filter(_.projectId == projectId).sortBy(f => (-f.updated.toEpochSecond, -f.id.value)).take(limit))
}

@Singleton
class SharedFileService @Inject() (sharedFileRepository: SharedFileRepository, issueSharedFileLinkRepository: IssueSharedFileLinkRepository) {

  /** Links the files of the issue's project to it; returns the files the issue links now. */
  def linkSharedFile(issue: Issue, fileIds: List[SharedFileId])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[SharedFile]] =
    for {
      files <- Future.traverse(fileIds.distinct)(id => sharedFileRepository.fileOfId(issue.projectId, id))
      _     <- Future.traverse(files)(f => issueSharedFileLinkRepository.links.put((issue.id, f.id)))
      all   <- sharedFileRepository.allFilesOfIssue(issue.id)
    } yield all
}
