/*
 * Maps the wiki API onto WikiApplicationService. Routes under /wikis/(\d+) take the page id from
 * the first capture group, and attachment and shared-file routes take the item id from the second;
 * project-wide routes take projectIdOrKey from a parameter instead. The implicit appOperations
 * pool from Contexts runs the maps that turn service results into a download or into Unit.
 */
package backlog.server

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.application.api.wiki._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.{ WikiAttachmentId, WikiId }
import backlog.support.{ Contexts, OffsetPagination, Order, PaginationQuery }

/**
 * The routes of wiki pages: the pages, their history, tags, attachments and shared-file links,
 * and the recently viewed pages.
 */
@Singleton
class WikiRoutes @Inject() (contexts: Contexts, wikiApplicationService: WikiApplicationService) {
  import Route._
  import contexts.appOperations

  private val W = "/wikis/(\\d+)"

  private def wikiId(request: Request) = WikiId(request.path.head.toInt)
  /**
   * Valid only on patterns with a second (\\d+) group.
   */
  private def attachmentId(request: Request) = WikiAttachmentId(request.path(1).toInt)
  private def project(request: Request) = request.required("projectIdOrKey")
  private def mailNotify(request: Request) = request.bool("mailNotify").getOrElse(false)
  /**
   * An empty value counts as absent, so "createdUserId=" gives None instead of failing in toInt.
   */
  private def user(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(id => UserId(id.toInt))
  /**
   * ZonedDateTime.parse takes ISO-8601 text with an offset or zone; any other text throws
   * DateTimeParseException.
   */
  private def time(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(ZonedDateTime.parse)

  val all: List[Route] = List(
    api("GET", "/wikis") { (request, ctx) => wikiApplicationService.allWikisOfProject(project(request))(ctx) },
    api("GET", "/wikis/count") { (request, ctx) => wikiApplicationService.count(project(request))(ctx) },
    api("GET", "/wikis/tags") { (request, ctx) => wikiApplicationService.allTagOfProject(project(request))(ctx) },
    api("POST", "/wikis") { (request, ctx) =>
      // Unlike the listing routes, projectId here must be numeric, since it goes through toInt.
      wikiApplicationService.addWiki(AddWikiCommand(ProjectId(request.required("projectId").toInt), request.required("name"),
        request.required("content"), mailNotify(request)))(ctx)
    },
    api("POST", "/wikis/import") { (request, ctx) =>
      // Import lets the caller set the creator, the updater and both timestamps; each is None when
      // missing or empty.
      wikiApplicationService.importWiki(ImportWikiPageCommand(ProjectId(request.required("projectId").toInt), request.required("name"),
        request.required("content"), mailNotify(request), user(request, "createdUserId"), time(request, "created"), user(request, "updatedUserId"),
        time(request, "updated")))(ctx)
    },
    api("GET", W) { (request, ctx) => wikiApplicationService.wikiOfId(wikiId(request))(ctx) },
    api("PATCH", W) { (request, ctx) =>
      wikiApplicationService.updateWiki(wikiId(request), UpdateWikiCommand(request.param("name"), request.param("content"), mailNotify(request)))(ctx)
    },
    api("DELETE", W) { (request, ctx) => wikiApplicationService.deleteWiki(wikiId(request), DeleteWikiCommand(mailNotify(request)))(ctx) },
    api("GET", W + "/history") { (request, ctx) =>
      // Keeps ids strictly between minId and maxId, highest first by default, 20 unless count is
      // given; with minId=5 and maxId=10 the page can hold ids 6 to 9.
      wikiApplicationService.allHistoriesOfWiki(wikiId(request), PaginationQuery(request.param("maxId").map(_.toLong),
        request.param("minId").map(_.toLong), request.order(Order.Descending), request.int("count").getOrElse(20)))(ctx)
    },
    api("GET", "/users/myself/recentlyViewedWikis") { (request, ctx) =>
      // OffsetPagination caps count at 100 and treats a missing offset as 0: offset=10 and
      // count=500 select positions 10 to 109 of the reversed rows.
      wikiApplicationService.recentlyViewedWikis(ctx.user.id, new OffsetPagination(request.int("offset"), Order.Descending,
        request.int("count").getOrElse(20), 100))(ctx)
    },
    api("POST", "/users/myself/recentlyViewedWikis") { (request, ctx) =>
      // The service result is dropped, so the route answers with Unit.
      wikiApplicationService.addRecentlyViewedWiki(WikiId(request.required("wikiId").toInt))(ctx).map(_ => ())
    },
    // attachments
    api("GET", W + "/attachments") { (request, ctx) => wikiApplicationService.allAttachmentsOfWiki(wikiId(request))(ctx) },
    api("POST", W + "/attachments") { (request, ctx) =>
      wikiApplicationService.addWikiAttachment(wikiId(request),
        AddWikiAttachmentCommand(request.attachmentIds))(ctx)
    },
    api("GET", W + "/attachments/(\\d+)") { (request, ctx) => wikiApplicationService.attachmentsOfId(wikiId(request), attachmentId(request))(ctx) },
    api("GET", W + "/attachments/(\\d+)/download") { (request, ctx) =>
      wikiApplicationService.downloadAttachment(wikiId(request), attachmentId(request))(ctx).map { r =>
        // data is a pair: the first part's name becomes the download file name, and the second
        // part becomes the body.
        Response.download(r.data._1.name, r.data._2)
      }
    },
    api("DELETE", W + "/attachments/(\\d+)") { (request, ctx) =>
      wikiApplicationService.deleteWikiAttachment(wikiId(request), attachmentId(request))(ctx)
    },
    // shared-file links
    api("GET", W + "/sharedFiles") { (request, ctx) => wikiApplicationService.allSharedFilesOfWiki(wikiId(request))(ctx) },
    api("POST", W + "/sharedFiles") { (request, ctx) =>
      // Each repeated fileId links one more shared file in the same call.
      wikiApplicationService.linkSharedFile(wikiId(request), LinkSharedFileCommand(request.params("fileId").map(id => SharedFileId(id.toInt))))(ctx)
    },
    api("DELETE", W + "/sharedFiles/(\\d+)") { (request, ctx) =>
      wikiApplicationService.unlinkSharedFile(wikiId(request), SharedFileId(request.path(1).toInt))(ctx)
    }
  )
}
