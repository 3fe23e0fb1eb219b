/*
 * Serves the issue pages: adding, viewing, switching status, notifying, previews, parent and child
 * lookups, checklists, comments and attachments. Small helpers treat a field sent empty as not
 * sent, so blank form inputs become None or are dropped from lists. The status dialog is
 * different: there, an empty resolution or assignee is kept as a request to clear the value. Each
 * route hands the parsed values and the page context to the issue, comment or attachment service.
 */
package backlog.server

import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Singleton }

import backlog.application.api.issue.{ AddIssueCommand, UpdateIssueCommand, AttachmentApplicationService => ApiAttachments }
import backlog.application.web.issue._
import backlog.domain.model.issue.{ AttachmentId, CommentId, IssueId, ParentChildIssueCondition }
import backlog.domain.model.notification.NotificationId
import backlog.domain.model.project._
import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.support.Contexts

/**
 * The issue pages: adding, viewing, switching status, notifying, previews, comments and attachments.
 */
@Singleton
class IssuePageRoutes @Inject() (
    contexts: Contexts,
    issuePages: IssueApplicationService,
    commentPages: CommentApplicationService,
    attachmentPages: AttachmentApplicationService,
    apiAttachments: ApiAttachments
) {
  import Route._
  import contexts.appOperations

  /**
   * Reads the path capture at the given index, the first by default, as an Int.
   */
  private def id(request: Request, at: Int = 0) = request.path(at).toInt
  /**
   * Blank entries are dropped before toInt; for example, ["3", "", "5"] gives [3, 5].
   */
  private def ids(request: Request, name: String) = request.params(name).filter(_.nonEmpty).map(_.toInt)
  /**
   * An absent or empty field gives None; otherwise f is applied. Dates use LocalDate.parse, so
   * they must be ISO yyyy-MM-dd, and any other text throws DateTimeParseException.
   */
  private def opt[A](request: Request, name: String)(f: String => A) = request.param(name).filter(_.nonEmpty).map(f)
  private def date(request: Request, name: String) = opt(request, name)(LocalDate.parse)
  private def attachments(request: Request) = ids(request, "attachmentId").map(TemporaryAttachmentId(_))

  /**
   * projectId, summary and issueTypeId are required. Priority falls back to Priority.Normal. Both
   * versionId and milestoneId values become VersionId. Hours are parsed as Float.
   */
  private def addIssue(request: Request) =
    AddIssueCommand(ProjectId(request.required("projectId").toInt), request.required("summary"), opt(request, "parentIssueId")(i => IssueId(i.toInt)),
      opt(request, "description")(identity), date(request, "startDate"), date(request, "dueDate"), opt(request, "estimatedHours")(_.toFloat),
      opt(request, "actualHours")(_.toFloat), IssueTypeId(request.required("issueTypeId").toInt), ids(request, "categoryId").map(CategoryId(_)),
      ids(request, "versionId").map(VersionId(_)), ids(request, "milestoneId").map(VersionId(_)),
      opt(request, "priorityId")(p => Priority(p.toInt)).getOrElse(Priority.Normal), opt(request, "assigneeId")(u => UserId(u.toInt)),
      ids(request, "notifiedUserId").map(UserId(_)), attachments(request))

  /** The status dialog's fields; a field sent empty clears it. */
  private def switchStatus(request: Request) =
    // An empty statusId counts as absent. resolutionId and assigneeId keep three cases: absent
    // gives None, empty gives Some(None), and "2" gives Some(Some(...)). The comment is passed
    // exactly as sent.
    UpdateIssueCommand(statusId = opt(request, "statusId")(s => Status(s.toInt)),
      resolutionId = request.param("resolutionId").map(r => Some(r).filter(_.nonEmpty).map(v => Resolution(v.toInt))),
      assigneeId = request.param("assigneeId").map(a => Some(a).filter(_.nonEmpty).map(v => UserId(v.toInt))),
      notifiedUserId = ids(request, "notifiedUserId").map(UserId(_)), attachmentId = attachments(request), comment = request.param("comment"))

  /**
   * The required "updated" field must be ISO-8601 date-time text with an offset or zone; both
   * status-switch POST routes pass it on.
   */
  private def updated(request: Request) = ZonedDateTime.parse(request.required("updated"))

  val all: List[Route] = List(
    // adding
    page("GET", "/projects/([^/]+)/issues/add") { (request, ctx) => issuePages.viewAddIssue(request.path.head)(ctx) },
    page("GET", "/projects/([^/]+)/issues/add/copy/(\\d+)") { (request, ctx) =>
      // The issue to copy is the second capture.
      issuePages.viewAddIssueForCopy(request.path.head, IssueId(id(request, 1)))(ctx)
    },
    page("GET", "/projects/([^/]+)/issues/add/fromChat") { (request, ctx) =>
      // Missing state, summary or description become empty strings.
      issuePages.viewAddIssueFromTypetalk(request.path.head, request.param("state").getOrElse(""), request.param("summary").getOrElse(""),
        request.param("description").getOrElse(""))(ctx)
    },
    page("GET", "/projects/(\\d+)/issues/template") { (request, ctx) => issuePages.getEditIssueTemplate(ProjectId(id(request)))(ctx) },
    page("POST", "/issues/add") { (request, ctx) => issuePages.addIssueAjax(addIssue(request))(ctx) },
    // viewing
    page("GET", "/view/([^/]+)") { (request, ctx) =>
      // The query and flash fields stay Options.
      issuePages.viewIssue(request.path.head, request.param("queryText"), request.param("query"), request.param("flashMessage"))(ctx)
    },
    page("GET", "/issue/(\\d+)/json") { (request, ctx) =>
      issuePages.viewIssueJson(IssueId(id(request)), ids(request, "statusId").map(Status(_)))(ctx)
    },
    page("GET", "/issue/([^/]+)") { (request, ctx) => issuePages.getIssue(request.path.head)(ctx) },
    page("GET", "/issue/(\\d+)/attachmentLimit") { (request, ctx) => issuePages.getAttachmentLimitAjax(IssueId(id(request)))(ctx) },
    // status
    page("GET", "/issue/(\\d+)/switchStatus") { (request, ctx) => issuePages.getSwitchStatusTemplate(IssueId(id(request)))(ctx) },
    page("POST", "/issue/(\\d+)/switchStatus") { (request, ctx) =>
      // Besides the project and data, the answer names the data's simple class name under
      // "result".
      issuePages.switchStatusAddComment(IssueId(id(request)), switchStatus(request), updated(request))(ctx).map { r =>
        Map("result" -> r.data.getClass.getSimpleName, "project" -> r.project, "data" -> r.data)
      }
    },
    page("POST", "/issue/(\\d+)/switchStatus/ajax") { (request, ctx) =>
      issuePages.switchStatusAjax(IssueId(id(request)), switchStatus(request), updated(request))(ctx)
    },
    page("GET", "/issue/(\\d+)/switchStatus/failure") { (request, ctx) =>
      issuePages.switchStatusAddCommentWithValidationError(IssueId(id(request)), request.param("flashErrorMessage"))(ctx)
    },
    // notifying
    page("GET", "/projects/(\\d+)/notificationUsers") { (request, ctx) =>
      // The issue is optional and blank counts as absent.
      issuePages.getNotificationUser(ProjectId(id(request)), opt(request, "issueId")(i => IssueId(i.toInt)))(ctx)
    },
    page("POST", "/comments/(\\d+)/notify") { (request, ctx) =>
      issuePages.addNotify(CommentId(id(request)), ids(request, "notifiedUserId").map(UserId(_)))(ctx)
    },
    page("POST", "/notifications/(\\d+)/read") { (request, ctx) =>
      // The service's result is returned under "changed".
      issuePages.readCommentNotify(NotificationId(id(request)))(ctx).map(changed => Map("changed" -> changed))
    },
    // preview, parent and child, checklist
    page("POST", "/preview") { (request, ctx) =>
      // target and targetId are required. Missing text becomes empty, and checklistEnabled
      // defaults to false. The rendered result is returned under "html".
      issuePages.contentPreview(request.required("target"), request.required("targetId").toInt, request.param("text").getOrElse(""),
        request.bool("checklistEnabled").getOrElse(false))(ctx).map(html => Map("html" -> html))
    },
    page("GET", "/projects/(\\d+)/parentChildIssues") { (request, ctx) =>
      // parentChild defaults to ParentChildIssueCondition.All, the query to empty, the count to
      // 20, and maxId is optional.
      issuePages.findIssueByParentChild(ProjectId(id(request)), opt(request, "parentChild")(c => ParentChildIssueCondition(c.toInt))
        .getOrElse(ParentChildIssueCondition.All), request.param("query").getOrElse(""), request.int("count").getOrElse(20),
        opt(request, "maxId")(i => IssueId(i.toInt)))(ctx)
    },
    page("POST", "/issue/(\\d+)/checklist") { (request, ctx) =>
      // An absent projectId becomes ProjectId(0). type defaults to empty, checked to false, and
      // index is required.
      issuePages.changeChecklist(ProjectId(request.int("projectId").getOrElse(0)), request.param("type").getOrElse(""), IssueId(id(request)),
        request.bool("checked").getOrElse(false), request.required("index").toInt)(ctx)
    },
    // comments
    page("GET", "/issue/(\\d+)/comments/initial") { (request, ctx) =>
      // includeOrigin defaults to false and limit to 20; min and keyword stay optional.
      commentPages.getInitialComments(IssueId(id(request)), opt(request, "fromId")(c => CommentId(c.toInt)), request.bool("includeOrigin")
        .getOrElse(false), request.int("limit").getOrElse(20), request.int("min"), request.param("keyword"))(ctx)
    },
    page("GET", "/issue/(\\d+)/comments") { (request, ctx) =>
      // This is the same as the initial load, except that newer defaults to true and there is no
      // keyword.
      commentPages.getComments(IssueId(id(request)), opt(request, "fromId")(c => CommentId(c.toInt)), request.bool("includeOrigin").getOrElse(false),
        request.int("limit").getOrElse(20), request.int("min"), request.bool("newer").getOrElse(true))(ctx)
    },
    page("POST", "/comments/(\\d+)/edit") { (request, ctx) => commentPages.editComment(CommentId(id(request)), request.required("content"))(ctx) },
    page("POST", "/comments/(\\d+)/delete") { (request, ctx) => commentPages.deleteComment(CommentId(id(request)))(ctx) },
    // attachments
    page("GET", "/attachments/(\\d+)/download") { (request, ctx) =>
      // The attachment is looked up through the page service first. Its issue id, as a string, and
      // its own id then go to the API download. The response is named after the attachment and
      // streams the second element of the download data.
      attachmentPages.attachmentsOfId(AttachmentId(id(request)))(ctx).flatMap { a =>
        apiAttachments.downloadAttachment(a.data.issueId.toString, a.data.id)(ctx)
      }.map(r => Response.download(r.data._1.name, r.data._2))
    },
    page("POST", "/issue/(\\d+)/attachments/(\\d+)/delete") { (request, ctx) =>
      // The attachment id is the second capture.
      attachmentPages.deleteAttachment(IssueId(id(request)), AttachmentId(id(request, 1)))(ctx)
    },
    page("POST", "/attachments/temporary") { (request, ctx) =>
      // The size given is the length of the request body, and the body itself is the stored
      // content.
      attachmentPages.addTemporaryAttachment(request.required("filename"), request.body.length.toLong, request.body)(ctx)
    }
  )
}
