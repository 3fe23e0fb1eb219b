package backlog.domain.model.sharedfile

import java.io.InputStream
import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Issue, IssueId, IssueSharedFileLinkRepository }

import backlog.domain.model.project.{ Project, ProjectId, ProjectRepository }
import backlog.domain.model.space.{ Role, Space, User, UserId, UserRepository }
import backlog.domain.model.wiki.{ WikiId, WikiSharedFileLinkRepository }
import backlog.support.{ IOContext, OffsetPagination, Order, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class SharedFileId(value: Int) {
  override def toString: String = value.toString
}

sealed abstract class SharedFileType(val value: String)

object SharedFileType {
  case object File      extends SharedFileType("file")
  case object Directory extends SharedFileType("directory")
}

sealed abstract class SharedFileSort

object SharedFileSort {
  case object Name    extends SharedFileSort
  case object Size    extends SharedFileSort
  case object Updated extends SharedFileSort
}

/** An entry on the shared-file server: dir is the folder it is in, "/" or ending with "/". */
case class SharedFile(id: SharedFileId, projectId: ProjectId, dir: String, name: String, createdUserId: Option[UserId],
                      updatedUserId: Option[UserId], updated: ZonedDateTime, size: Option[Long] = None,
                      fileType: SharedFileType = SharedFileType.File) {
  def isFile: Boolean = fileType == SharedFileType.File

  def authorId: Option[UserId] = updatedUserId.orElse(createdUserId)
}

/**
 * The shared-file server, an outside server; see stubs/ for the stand-in.
 */
trait SharedFileClient {
  def isDirectory(space: Space, project: Project, user: User, path: String): Boolean

  /** The file's content, open; None when the server has none. */
  def outputFile(space: Space, project: Project, user: User, dir: String, name: String): Option[InputStream]

  /** The entries the server holds for the project, without ids or users; None when it holds no folder for it. */
  def allFiles(project: Project): Option[List[SharedFile]]
}

/**
 * The records of the shared files. They follow the server: each read first takes in what the
 * server holds for each project, keeping the id and creator of an entry it knew already.
 */
@Singleton
class SharedFileRepository @Inject() (issueSharedFileLinkRepository: IssueSharedFileLinkRepository,
                                      wikiSharedFileLinkRepository: WikiSharedFileLinkRepository, projectRepository: ProjectRepository,
                                      userRepository: UserRepository, sharedFileClient: SharedFileClient) {
  private[model] val files = new Table[SharedFileId, SharedFile](_.id)

  /** An entry the server reports without a user is recorded as the space's first administrator's. */
  private def follow(): Unit = synchronized {
    implicit val io: IOContext = new IOContext {}
    projectRepository.projects.all.foreach { project =>
      sharedFileClient.allFiles(project).foreach { found =>
        val known = files.filter(_.projectId == project.id)
        val admin = userRepository.users.find(u => u.spaceId == project.spaceId && u.role == Role.Admin).map(_.id)
        found.foreach { entry =>
          known.find(k => k.dir == entry.dir && k.name == entry.name) match {
            case None => files.put(entry.copy(id = SharedFileId(files.nextId()), projectId = project.id, createdUserId = admin))
            case Some(k) if k.size != entry.size || k.updated != entry.updated =>
              files.put(k.copy(size = entry.size, updated = entry.updated, updatedUserId = admin))
            case _ => ()
          }
        }
        files.remove(k => k.projectId == project.id && !found.exists(e => e.dir == k.dir && e.name == k.name))
      }
    }
  }

  private def following[A](read: => A): A = { follow(); read }

  def fileOfId(projectId: ProjectId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[SharedFile] = following {
    files.one(s"No such shared file: $sharedFileId")(f => f.id == sharedFileId && f.projectId == projectId)
  }

  /** The entries directly inside dir. */
  def allFilesOfDir(projectId: ProjectId, dir: String, pagination: OffsetPagination)(implicit io: IOContext): Future[List[SharedFile]] =
    following(Future.successful(pagination.page(files.filter(f => f.projectId == projectId && f.dir == dir).sortBy(f => (f.isFile, f.name)))))

  /** The project's files updated within the dates by the user, whose path holds query. */
  def allFilesOfQuery(projectId: ProjectId, sort: SharedFileSort, order: Order, limit: Int, fromDate: Option[LocalDate],
                      toDate: Option[LocalDate], updatedUserId: Option[UserId], query: String)(implicit io: IOContext): Future[List[SharedFile]] =
    following {
      val found = files.filter { f =>
        val day = f.updated.toLocalDate
        f.projectId == projectId && f.isFile && fromDate.forall(!day.isBefore(_)) && toDate.forall(!day.isAfter(_)) &&
        updatedUserId.forall(f.authorId.contains) && (f.dir + f.name).toLowerCase.contains(query.toLowerCase)
      }
      val sorted = sort match {
        case SharedFileSort.Name    => found.sortBy(_.name)
        case SharedFileSort.Size    => found.sortBy(_.size)
        case SharedFileSort.Updated => found.sortBy(_.updated.toInstant)
      }
      Future.successful((if (order == Order.Ascending) sorted else sorted.reverse).take(limit))
    }

  def allFilesOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[SharedFile]] = following {
    val ids = issueSharedFileLinkRepository.links.filter(_._1 == issueId).map(_._2)
    Future.successful(files.filter(f => ids.contains(f.id)))
  }

  /** The file only when the issue links it. */
  def fileOfIssue(issueId: IssueId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[SharedFile] = following {
    files.one(s"No shared file $sharedFileId on issue $issueId")(f =>
      f.id == sharedFileId && issueSharedFileLinkRepository.links.find(_ == (issueId, sharedFileId)).isDefined)
  }

  def allFilesOfIds(projectId: ProjectId, ids: List[SharedFileId])(implicit io: IOContext): Future[List[SharedFile]] =
    following(Future.successful(files.filter(f => f.projectId == projectId && ids.contains(f.id))))

  /** The project's files, the latest updated first, at most limit. */
  def recentlyUpdatedFiles(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[SharedFile]] =
    following(Future.successful(files.filter(_.projectId == projectId).sortBy(f => (-f.updated.toEpochSecond, -f.id.value)).take(limit)))

  def allFilesOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[SharedFile]] = following {
    val ids = wikiSharedFileLinkRepository.links.filter(_.wikiId == wikiId).map(_.sharedFileId)
    Future.successful(files.filter(f => ids.contains(f.id)))
  }

  /** The file only when the page links it. */
  def fileOfWiki(wikiId: WikiId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[SharedFile] = following {
    files.one(s"No shared file $sharedFileId on wiki $wikiId")(f =>
      f.id == sharedFileId && wikiSharedFileLinkRepository.links.find(l => l.wikiId == wikiId && l.sharedFileId == sharedFileId).isDefined)
  }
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

object SharedFile {
  /** An unsaved file or folder, made by the user now. */
  def create(projectId: ProjectId, dir: String, name: String, size: Option[Long], fileType: SharedFileType, createdUser: Option[UserId]): SharedFile =
    SharedFile(SharedFileId(0), projectId, dir, name, createdUser, createdUser, backlog.domain.model.time.Now.zonedDateTime, size, fileType)
}
