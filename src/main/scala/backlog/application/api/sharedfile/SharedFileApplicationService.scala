/*
 * Serves a project's shared files to members with the Admin or Developer role. It can list one
 * directory a page at a time as JSON, or open one file's content as a stream. Each call runs
 * inside the privilege check, which supplies the project. Later steps run on the application
 * operations context.
 */
package backlog.application.api.sharedfile

import java.io.InputStream
import java.net.URLDecoder
import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileClient, SharedFileId, SharedFileRepository }
import backlog.domain.model.space.Role
import backlog.support.{ Contexts, IOContextProvider, OffsetPagination }

import scala.concurrent.Future

@Singleton
class SharedFileApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    sharedFileClient: SharedFileClient,
    sharedFileRepository: SharedFileRepository,
    sharedFileJsonFactory: SharedFileJsonFactory
) {

  def allSharedFilesOfProject(projectIdOrKey: String, path: String, pagination: OffsetPagination)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileJson]]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer)) { implicit project =>
      implicit val io = ioContextProvider.get()
      // URL-decoded directory path, always ending with "/"
      def normalizedPath = normalizeDir(decodePath(path))

      // The directory check runs before any listing is fetched, so a path that is not a directory
      // throws NoSuchElementException rather than yielding an empty list.
      if (!sharedFileClient.isDirectory(ctx.space, project, ctx.user, normalizedPath))
        throw new NoSuchElementException(s"'$path' is not a directory.")

      val futureList =
        sharedFileRepository
          .allFilesOfDir(project.id, normalizedPath, pagination)
      futureList.flatMap(list => sharedFileJsonFactory.create(list)(ctx, io, contexts.appOperations))(
        contexts.appOperations)
    }
  }

  def downloadFile(projectIdOrKey: String, sharedFileId: SharedFileId)(
      implicit ctx: UserContext): Future[ProjectResource[(SharedFile, InputStream)]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer)) { implicit project =>
      implicit val io = ioContextProvider.get()
      sharedFileRepository.fileOfId(project.id, sharedFileId).flatMap { sf =>
        // Only entries marked as files are streamed. A directory entry, or a file the client
        // returns nothing for, ends in a failed future with NoSuchElementException.
        if (sf.isFile)
          sharedFileClient
            .outputFile(ctx.space, project, ctx.user, sf.dir, sf.name)
            .map(is => Future.successful((sf, is)))
            .getOrElse(Future.failed(new NoSuchElementException))
        else Future.failed(new NoSuchElementException("It is not a file."))
      }(contexts.appOperations)
    }
  }

  /**
   * Percent escapes are decoded and '+' becomes a space; a malformed escape throws
   * IllegalArgumentException.
   */
  private def decodePath(path: String): String = URLDecoder.decode(path, "UTF8")

  /**
   * For example, "" becomes "/", "docs/" stays as it is, and "docs" becomes "docs/".
   */
  private def normalizeDir(dir: String): String =
    if (dir.isEmpty) "/"
    else if (dir.endsWith("/")) dir
    else dir + "/"
}
