/*
 * Declares the shared-file routes. The API routes list a project's files under a folder path and
 * download one file, and the pages show a file as an image, find files to link and link files to
 * an issue. Downloads from the API and the image page share download, which names the response
 * after the file. The pages read optional filters from the form, where empty values count as not
 * sent.
 */
package backlog.server

import java.io.InputStream
import java.time.LocalDate
import javax.inject.{ Inject, Singleton }

import backlog.application.ProjectResource
import backlog.application.api.sharedfile.SharedFileApplicationService
import backlog.application.web.sharedfile.{ SharedFileApplicationService => SharedFilePages }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId, SharedFileSort }
import backlog.domain.model.space.UserId
import backlog.support.{ Contexts, OffsetPagination, Order }

/**
 * The routes of the shared files: the folders and files of a project, and the pages that show
 * an image, find files to link and link them to an issue.
 */
@Singleton
class SharedFileRoutes @Inject() (contexts: Contexts, sharedFileApplicationService: SharedFileApplicationService, sharedFilePages: SharedFilePages) {
  import Route._
  import contexts.appOperations

  /**
   * The file id is the second path group; the first is the project id or key.
   */
  private def fileId(request: Request) = SharedFileId(request.path(1).toInt)
  /**
   * Unlike the project routes' date helper, an empty value counts as not sent here instead of
   * failing to parse.
   */
  private def date(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(LocalDate.parse)

  /**
   * Maps the sort field's keys to sorts. A key not listed makes the map lookup throw
   * NoSuchElementException.
   */
  private def sorts = Map("name" -> SharedFileSort.Name, "size" -> SharedFileSort.Size, "updated" -> SharedFileSort.Updated)

  /** The file's bytes, named for download. */
  private def download(resource: ProjectResource[(SharedFile, InputStream)]) =
    // The file's name is used both as the download name and as the first element of the tuple,
    // together with its stream.
    Response.download(resource.data._1.name, (resource.data._1.name, resource.data._2, 0L))

  val all: List[Route] = List(
    api("GET", "/projects/([^/]+)/files/metadata(.*)") { (request, ctx) =>
      // The second group captures the rest of the path as the folder, so metadata/docs/a gives
      // /docs/a and plain metadata gives an empty string. Files are listed ascending, 1000 by
      // default.
      sharedFileApplicationService.allSharedFilesOfProject(request.path.head, request.path(1),
        new OffsetPagination(request.int("offset"), request.order(Order.Ascending), request.int("count").getOrElse(1000), 1000))(ctx)
    },
    api("GET", "/projects/([^/]+)/files/(\\d+)") { (request, ctx) =>
      sharedFileApplicationService.downloadFile(request.path.head, fileId(request))(ctx).map(download)
    },
    page("GET", "/projects/([^/]+)/files/(\\d+)/image") { (request, ctx) =>
      sharedFilePages.viewSharedFileImage(request.path.head, fileId(request))(ctx).map(download)
    },
    page("GET", "/projects/(\\d+)/files/forLink") { (request, ctx) =>
      sharedFilePages.findSharedFileForLink(ProjectId(request.path.head.toInt), sorts(request.param("sort").getOrElse("name")),
        request.order(Order.Ascending), request.int("limit").getOrElse(20), date(request, "from"), date(request, "to"),
        request.param("updatedUserId").filter(_.nonEmpty).map(id => UserId(id.toInt)), request.param("query").getOrElse(""))(ctx)
    },
    page("POST", "/issues/(\\d+)/sharedFiles") { (request, ctx) =>
      // The repeated fileId field links several files in one request; each id must be a number.
      sharedFilePages.addSharedFileLink(IssueId(request.path.head.toInt), request.params("fileId").map(id => SharedFileId(id.toInt)))(ctx)
    }
  )
}
