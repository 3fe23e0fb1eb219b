/*
 * Turns HTTP requests on issues, and on the things that hang on them, into calls on the
 * application services. Each entry of all pairs a method and a path pattern with a handler; the
 * handler reads the request, builds a command or query with the private helpers, and returns the
 * service's Future. The helpers share one parsing rule set: in adds an empty field counts as
 * missing, while in updates clear and list keep a field that is left out apart from one that is
 * sent empty. Path values come from the pattern's groups: the issue id or key first, a numeric id
 * second, which handlers turn into typed ids with toInt.
 */
package backlog.server

import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Singleton }

import backlog.application.api.customfield._
import backlog.application.api.issue._
import backlog.application.api.notification.NotificationApplicationService
import backlog.application.api.star.{ CountStarQuery, StarApplicationService }
import backlog.application.api.temp.TemporaryAttachmentApplicationService
import backlog.application.api.watch.{ AddUserWatchCommand, UpdateUserWatchCommand, UserWatchApplicationService }
import backlog.application.web.issue.WebFindIssueQuery
import backlog.application.web.star.{ StarApplicationService => StarPages }
import backlog.application.web.watch.WatchApplicationService
import backlog.domain.model.UserContext
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition._
import backlog.domain.model.issue.{ AttachmentId, CommentId, IssueId }
import backlog.domain.model.notification.NotificationId
import backlog.domain.model.project._
import backlog.domain.model.pullrequest.{ PullRequestCommentId, PullRequestId }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.UserId
import backlog.domain.model.star.StarId
import backlog.domain.model.watch.{ UserWatchQuery, WatchId }
import backlog.domain.model.wiki.WikiId
import backlog.support.{ Contexts, OffsetPagination, Order, PaginationQuery }

import scala.concurrent.Future

/**
 * The routes of issues and what hangs on them: comments, attachments, custom fields, stars,
 * watches, notifications and shared-file links.
 */
@Singleton
class IssueRoutes @Inject() (
    contexts: Contexts,
    issueApplicationService: IssueApplicationService,
    commentApplicationService: CommentApplicationService,
    attachmentApplicationService: AttachmentApplicationService,
    issueSharedFileApplicationService: IssueSharedFileApplicationService,
    temporaryAttachmentApplicationService: TemporaryAttachmentApplicationService,
    customFieldApplicationService: CustomFieldApplicationService,
    starApplicationService: StarApplicationService,
    starPages: StarPages,
    userWatchApplicationService: UserWatchApplicationService,
    watchApplicationService: WatchApplicationService,
    notificationApplicationService: NotificationApplicationService
) {
  import Route._
  import contexts.appOperations

  /**
   * Path prefix of one issue. Its single group takes any segment without a slash, so both a
   * numeric id and an issue key fit, and the routes read that segment back as request.path.head.
   */
  private val I = "/issues/([^/]+)"

  /**
   * Optional date of a field, read with LocalDate.parse. An empty value counts as a missing field,
   * and text the parser cannot read throws DateTimeParseException.
   */
  private def date(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(LocalDate.parse)
  /**
   * Optional Float of a field. An empty value counts as missing, and a non-numeric value throws
   * NumberFormatException from toFloat.
   */
  private def float(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(_.toFloat)
  /**
   * Optional user id of a field, read as an Int. An empty value counts as missing.
   */
  private def user(request: Request, name: String) = request.param(name).filter(_.nonEmpty).map(id => UserId(id.toInt))
  /** A field sent empty clears it; one not sent stays. */
  private def clear[A](request: Request, name: String)(f: String => A) = request.param(name).map(v => Some(v).filter(_.nonEmpty).map(f))
  /**
   * List field of an update. If the name is not among the request's fields the result is None, so
   * the stored list stays. If the name is there, the result is Some of the mapped ints, even when
   * that list is empty, and it then replaces the stored list.
   */
  private def list[A](request: Request, name: String)(f: Int => A) = Some(request.ints(name).map(f)).filter(_ => request.fields.contains(name))

  /**
   * Cursor paging: maxId and minId become Long bounds, the order is the request's own or
   * Descending, and count defaults to 20.
   */
  private def pagination(request: Request) =
    PaginationQuery(request.param("maxId").map(_.toLong), request.param("minId").map(_.toLong),
      request.order(Order.Descending), request.int("count").getOrElse(20))

  /**
   * Offset paging for recently viewed issues: the offset is taken as sent, the order is always
   * Descending, count defaults to 20, and 100 is passed as the fourth argument.
   */
  private def offsetPagination(request: Request) =
    new OffsetPagination(request.int("offset"), Order.Descending, request.int("count").getOrElse(20), 100)

  /** customField_<id> carries the values, customField_<id>_otherValue the other text. */
  private def customFields(request: Request) =
    // A key must match the whole pattern, so customField_5 is taken and customField_5_otherValue
    // is not. Keys are sorted as strings, so customField_10 comes before customField_2.
    request.fields.keys.toList.collect { case k if k.matches("customField_\\d+") => k }.sorted.map { key =>
      // The id is the digits after the prefix. Every value sent under the key goes in as the
      // field's values, and the companion _otherValue field, if sent, goes in as its other text.
      CustomFieldParameter(CustomFieldId(key.stripPrefix("customField_").toInt), request.params(key), request.param(key + "_otherValue"))
    }


  /**
   * Add command of a new issue. projectId, summary and issueTypeId are read with required, and a
   * non-numeric id throws NumberFormatException. Empty optional fields count as missing. Priority
   * falls back to Priority.Normal. Categories, versions, milestones and notified users are
   * multi-valued, and milestones are VersionIds too.
   */
  private def addIssue(request: Request) =
    AddIssueCommand(ProjectId(request.required("projectId").toInt), request.required("summary"),
      request.param("parentIssueId").filter(_.nonEmpty).map(id => IssueId(id.toInt)), request.param("description"), date(request, "startDate"),
      date(request, "dueDate"), float(request, "estimatedHours"), float(request, "actualHours"), IssueTypeId(request.required("issueTypeId").toInt),
      request.ints("categoryId").map(CategoryId(_)), request.ints("versionId").map(VersionId(_)), request.ints("milestoneId").map(VersionId(_)),
      request.int("priorityId").map(Priority(_)).getOrElse(Priority.Normal), user(request, "assigneeId"),
      request.ints("notifiedUserId").map(UserId(_)), request.attachmentIds, customFields(request))

  /**
   * Update command in which most fields go through clear, which has three outcomes. Not sent gives
   * None and keeps the value; sent empty gives Some(None) and clears it; sent as "3" gives
   * Some(Some(f("3"))). Summary, status, issue type and priority can only be set or kept. The
   * lists go through list, while notified users, attachments and comment are passed as sent.
   */
  private def updateIssue(request: Request) =
    UpdateIssueCommand(request.param("summary"), clear(request, "parentIssueId")(id => IssueId(id.toInt)), clear(request, "description")(identity),
      request.int("statusId").map(Status(_)), clear(request, "resolutionId")(id => Resolution(id.toInt)), clear(request, "startDate")(LocalDate.parse),
      clear(request, "dueDate")(LocalDate.parse), clear(request, "estimatedHours")(_.toFloat), clear(request, "actualHours")(_.toFloat),
      request.int("issueTypeId").map(IssueTypeId(_)), list(request, "categoryId")(CategoryId(_)), list(request, "versionId")(VersionId(_)),
      list(request, "milestoneId")(VersionId(_)), request.int("priorityId").map(Priority(_)), clear(request, "assigneeId")(id => UserId(id.toInt)),
      request.ints("notifiedUserId").map(UserId(_)), request.attachmentIds, request.param("comment"), customFields(request))

  /** The find query of the request's own query string, with the custom fields of the projects it names. */
  private def findQuery(request: Request)(implicit ctx: UserContext) = {
    // getRawQuery is null when the URL has no query string, so an empty string stands in before
    // WebFindIssueQuery parses it.
    val raw = Option(request.exchange.getRequestURI.getRawQuery).getOrElse("")
    // Fetches the custom fields of each projectId value and flattens them so WebFindIssueQuery can
    // read customField conditions from the raw query. With no projectId the list is empty.
    Future.traverse(request.params("projectId"))(p => customFieldApplicationService.allCustomFieldOfProject(p).map(_.data))
      .map(fields => WebFindIssueQuery(raw, fields.flatten).underlying)
  }

  /**
   * Maps the numeric typeId of a request to a field kind, and the map is built anew on each call.
   * An id outside 1 to 8 makes the lookup in addCustomField throw NoSuchElementException.
   */
  private def customFieldTypes = Map(1 -> CustomFieldType.InputTextFieldType, 2 -> CustomFieldType.TextAreaFieldType,
    3 -> CustomFieldType.NumericFieldType, 4 -> CustomFieldType.DateFieldType, 5 -> CustomFieldType.SingleListFieldType,
    6 -> CustomFieldType.MultiListFieldType, 7 -> CustomFieldType.CheckBoxFieldType, 8 -> CustomFieldType.RadioFieldType)

  /**
   * Add command of a new custom field, with its shape chosen by the kind that typeId maps to. name
   * and typeId are required, description defaults to empty text and required defaults to false.
   */
  private def addCustomField(request: Request): AddCustomFieldCommand = {
    val name  = request.required("name")
    val types = request.ints("applicableIssueTypes").map(IssueTypeId(_))
    val description = request.param("description").getOrElse("")
    val required    = request.bool("required").getOrElse(false)
    // Optional Double for numeric bounds and the initial value. An empty field counts as missing.
    def double(n: String) = request.param(n).filter(_.nonEmpty).map(_.toDouble)
    customFieldTypes(request.required("typeId").toInt) match {
      case CustomFieldType.NumericFieldType =>
        AddNumericCustomFieldCommand(name, types, description, required, double("min"), double("max"), double("initialValue"), request.param("unit"))
      case CustomFieldType.DateFieldType =>
        AddDateCustomFieldCommand(name, types, description, required, date(request, "min"), date(request, "max"), request.int("initialValueType"),
          date(request, "initialDate"), request.int("initialShift"))
      // Kinds 1 and 2 share one text command, which is given the matched kind so the two stay
      // apart.
      case t @ (CustomFieldType.InputTextFieldType | CustomFieldType.TextAreaFieldType) =>
        AddTextCustomFieldCommand(t, name, types, description, required)
      // The kinds left over from customFieldTypes are 5 to 8, the list kinds. items carries their
      // choices, and allowInput and allowAddItem default to false.
      case t =>
        AddListCustomFieldCommand(t, name, types, description, required, request.params("items"), request.bool("allowInput").getOrElse(false),
          request.bool("allowAddItem").getOrElse(false))
    }
  }

  /** The update command of the stored field's kind. */
  private def updateCustomField(request: Request, field: CustomField): UpdateCustomFieldCommand = {
    // Name, issue types and required are set or kept. Description can also be cleared by sending
    // it empty.
    val name        = request.param("name")
    val types       = list(request, "applicableIssueTypes")(IssueTypeId(_))
    val description = clear(request, "description")(identity)
    val required    = request.bool("required")
    // The command is chosen by the class of the stored field, not by the request. The PATCH route
    // therefore loads the field first, and any typeId sent with an update goes unread.
    field match {
      case _: TextCustomField => UpdateTextCustomFieldCommand(name, types, description, required)
      case _: NumericField =>
        UpdateNumericCustomFieldCommand(name, types, description, required, clear(request, "min")(_.toDouble), clear(request, "max")(_.toDouble),
          clear(request, "initialValue")(_.toDouble), clear(request, "unit")(identity))
      case _: DateField =>
        // Min, max and initialValueType can be cleared by an empty field, while initialDate and
        // initialShift can only be set.
        UpdateDateCustomFieldCommand(name, types, description, required, clear(request, "min")(LocalDate.parse), clear(request, "max")(LocalDate.parse),
          clear(request, "initialValueType")(_.toInt), date(request, "initialDate"), request.int("initialShift"))
      case _: ListCustomField =>
        // The stored items are replaced only when an items field is present. Sending items with no
        // values gives Some of an empty list.
        UpdateListCustomFieldCommand(name, types, description, required, Some(request.params("items")).filter(_ => request.fields.contains("items")),
          request.bool("allowAddItem"), request.bool("allowInput"))
    }
  }

  /**
   * Second path group of the routes under /projects/.../customFields/(\d+), read as the custom
   * field id. A non-numeric group cannot reach here because the pattern only takes digits.
   */
  private def fieldId(request: Request) = CustomFieldId(request.path(1).toInt)

  /**
   * Route table. Each handler gets the parsed request and the caller's UserContext and returns a
   * Future that the Route helpers answer with.
   */
  val all: List[Route] = List(
    // issues
    api("GET", "/issues") { (request, ctx) => findQuery(request)(ctx).flatMap(issueApplicationService.allIssuesOfQuery(_)(ctx)) },
    api("GET", "/issues/count") { (request, ctx) => findQuery(request)(ctx).flatMap(issueApplicationService.countIssuesOfQuery(_)(ctx)).map(c => Map("count" -> c)) },
    api("POST", "/issues") { (request, ctx) =>
      // sendMail is false unless the request sends it true.
      issueApplicationService.addIssue(addIssue(request), request.bool("sendMail").getOrElse(false))(ctx)
    },
    api("POST", "/issues/import") { (request, ctx) =>
      // Parses the request as a normal add, then copies each field into the import command. It
      // adds the creating user and the creation time, and created must be text that
      // ZonedDateTime.parse reads.
      val c = addIssue(request)
      issueApplicationService.importIssue(ImportIssueCommand(c.projectId, c.summary, c.parentIssueId, c.description, c.startDate, c.dueDate,
        c.estimatedHours, c.actualHours, c.issueTypeId, c.categoryId, c.versionId, c.milestoneId, c.priorityId, c.assigneeId, c.notifiedUserId,
        c.attachmentId, c.customField, user(request, "createdUserId"), request.param("created").map(ZonedDateTime.parse)))(ctx)
    },
    api("GET", "/users/myself/recentlyViewedIssues") { (request, ctx) => issueApplicationService.recentlyViewedIssues(offsetPagination(request))(ctx) },
    api("POST", "/users/myself/recentlyViewedIssues") { (request, ctx) =>
      // The service's result is dropped, so the route answers with Unit.
      issueApplicationService.addRecentlyViewedIssue(request.required("issueIdOrKey"))(ctx).map(_ => ())
    },
    api("GET", I) { (request, ctx) => issueApplicationService.issueOfIdOrKey(request.path.head)(ctx) },
    api("PATCH", I) { (request, ctx) => issueApplicationService.updateIssue(request.path.head, updateIssue(request))(ctx) },
    api("PATCH", I + "/import") { (request, ctx) =>
      // Reuses the update parsing as the import add does, and adds updatedUserId and the updated
      // time.
      val c = updateIssue(request)
      issueApplicationService.updateImportIssue(request.path.head, UpdateImportIssueCommand(c.summary, c.parentIssueId, c.description, c.statusId,
        c.resolutionId, c.startDate, c.dueDate, c.estimatedHours, c.actualHours, c.issueTypeId, c.categoryId, c.versionId, c.milestoneId,
        c.priorityId, c.assigneeId, c.notifiedUserId, c.attachmentId, c.comment, c.customField, user(request, "updatedUserId"),
        request.param("updated").map(ZonedDateTime.parse)))(ctx)
    },
    api("DELETE", I) { (request, ctx) => issueApplicationService.deleteIssue(request.path.head)(ctx).map(_.project) },
    // comments
    api("GET", I + "/comments") { (request, ctx) => commentApplicationService.allCommentsOfIssue(request.path.head, pagination(request))(ctx) },
    api("GET", I + "/comments/cursor") { (request, ctx) =>
      // Cursor listing of comments: from fromId, with includeOrigin defaulting to false, limit to
      // 20 and newer to true; min is passed as sent.
      commentApplicationService.allCommentsOfIssue(request.path.head, request.int("fromId"), request.bool("includeOrigin").getOrElse(false),
        request.int("limit").getOrElse(20), request.int("min"), request.bool("newer").getOrElse(true))(ctx)
    },
    api("GET", I + "/comments/count") { (request, ctx) => commentApplicationService.countAllCommentsOfIssue(request.path.head)(ctx) },
    api("GET", I + "/comments/(\\d+)") { (request, ctx) =>
      // The issue comes from the first path group and the comment id from the second.
      commentApplicationService.commentOfId(request.path.head, CommentId(request.path(1).toInt))(ctx)
    },
    api("POST", I + "/comments") { (request, ctx) =>
      // Content left out becomes empty text, unlike the PATCH route, which reads content with
      // required.
      commentApplicationService.addComment(request.path.head, AddCommentCommand(request.param("content").getOrElse(""),
        request.ints("notifiedUserId").map(UserId(_)), request.attachmentIds))(ctx)
    },
    api("PATCH", I + "/comments/(\\d+)") { (request, ctx) =>
      // Only the content can change; the issue and comment are taken from the path.
      commentApplicationService.updateComment(request.path.head, CommentId(request.path(1).toInt), UpdateCommentCommand(request.required("content")))(ctx)
    },
    api("GET", I + "/comments/(\\d+)/notifications") { (request, ctx) =>
      // Lists the notifications sent for one comment of the issue.
      commentApplicationService.allNotificationOfComment(request.path.head, CommentId(request.path(1).toInt))(ctx)
    },
    api("POST", I + "/comments/(\\d+)/notifications") { (request, ctx) =>
      // Sends the comment's notification to every notifiedUserId value of the request.
      commentApplicationService.addNotificationOfComment(request.path.head, CommentId(request.path(1).toInt),
        AddNotificationCommand(request.ints("notifiedUserId").map(UserId(_))))(ctx)
    },
    // attachments
    api("POST", "/space/attachment") { (request, ctx) =>
      // Stores an upload for a later issue or comment. The name comes from the filename field, the
      // size is the body's length as a Long, and the body itself is the content.
      temporaryAttachmentApplicationService.add(request.required("filename"), request.body.length.toLong, request.body)(ctx)
    },
    api("GET", I + "/attachments") { (request, ctx) => attachmentApplicationService.allAttachmentsOfIssue(request.path.head)(ctx) },
    api("GET", I + "/attachments/(\\d+)") { (request, ctx) =>
      // Attachment looked up within the issue of the path. The route below it takes an attachment
      // id alone.
      attachmentApplicationService.attachmentsOfId(request.path.head, AttachmentId(request.path(1).toInt))(ctx)
    },
    api("GET", "/attachments/(\\d+)") { (request, ctx) => attachmentApplicationService.attachmentsOfId(AttachmentId(request.path.head.toInt))(ctx) },
    api("GET", I + "/attachments/(\\d+)/download") { (request, ctx) =>
      // Download of one attachment of the issue.
      attachmentApplicationService.downloadAttachment(request.path.head, AttachmentId(request.path(1).toInt))(ctx).map { r =>
        // The service's data is a pair: the first part's name becomes the download's file name and
        // the second part its content.
        Response.download(r.data._1.name, r.data._2)
      }
    },
    api("DELETE", I + "/attachments/(\\d+)") { (request, ctx) =>
      // Removes the attachment with the second path group's id from the issue.
      attachmentApplicationService.deleteAttachment(request.path.head, AttachmentId(request.path(1).toInt))(ctx)
    },
    // shared-file links
    api("GET", I + "/sharedFiles") { (request, ctx) => issueSharedFileApplicationService.allSharedFilesOfIssue(request.path.head)(ctx) },
    api("GET", I + "/sharedFiles/(\\d+)") { (request, ctx) =>
      // Shared file looked up through its link to the issue.
      issueSharedFileApplicationService.sharedFilesOfId(request.path.head, SharedFileId(request.path(1).toInt))(ctx)
    },
    api("POST", I + "/sharedFiles") { (request, ctx) =>
      // Links every fileId value of the request in one call.
      issueSharedFileApplicationService.linkSharedFile(request.path.head, LinkSharedFileCommand(request.ints("fileId").map(SharedFileId(_))))(ctx)
    },
    api("DELETE", I + "/sharedFiles/(\\d+)") { (request, ctx) =>
      // Removes the link between the issue and the shared file; only the link is named here.
      issueSharedFileApplicationService.unlinkSharedFile(request.path.head, SharedFileId(request.path(1).toInt))(ctx)
    },
    // custom fields
    api("GET", "/customFields") { (request, ctx) => customFieldApplicationService.allCustomFieldOfIds(request.ints("id").map(CustomFieldId(_)))(ctx) },
    api("GET", "/projects/([^/]+)/customFields") { (request, ctx) => customFieldApplicationService.allCustomFieldOfProject(request.path.head)(ctx) },
    api("GET", "/projects/([^/]+)/customFields/(\\d+)") { (request, ctx) =>
      // The project comes from the first path group and the field from fieldId.
      customFieldApplicationService.customFieldOfId(request.path.head, fieldId(request))(ctx)
    },
    api("POST", "/projects/([^/]+)/customFields") { (request, ctx) =>
      // addCustomField throws before the service is called when typeId is missing or unknown.
      customFieldApplicationService.addCustomField(request.path.head, addCustomField(request))(ctx)
    },
    api("PATCH", "/projects/([^/]+)/customFields/(\\d+)") { (request, ctx) =>
      // Loads the stored field first because updateCustomField picks the command from its kind. An
      // unknown id fails here, before any update is built.
      customFieldApplicationService.customFieldOfId(request.path.head, fieldId(request))(ctx).flatMap { field =>
        // field.data is the stored field that decides the command kind.
        customFieldApplicationService.updateCustomField(request.path.head, fieldId(request), updateCustomField(request, field.data))(ctx)
      }
    },
    api("DELETE", "/projects/([^/]+)/customFields/(\\d+)") { (request, ctx) =>
      // Deletes the field the path names from the project.
      customFieldApplicationService.deleteCustomField(request.path.head, fieldId(request))(ctx)
    },
    api("POST", "/projects/([^/]+)/customFields/(\\d+)/items") { (request, ctx) =>
      // Adds a list item; its name is required.
      customFieldApplicationService.addCustomFieldItem(request.path.head, fieldId(request), AddCustomFieldItemCommand(request.required("name")))(ctx)
    },
    api("PATCH", "/projects/([^/]+)/customFields/(\\d+)/items/(\\d+)") { (request, ctx) =>
      // The third path group is the item id, passed as a plain Int.
      customFieldApplicationService.updateCustomFieldItem(request.path.head, fieldId(request), request.path(2).toInt,
        UpdateCustomFieldItemCommand(request.required("name")))(ctx)
    },
    api("DELETE", "/projects/([^/]+)/customFields/(\\d+)/items/(\\d+)") { (request, ctx) =>
      // Deletes the item the third path group names from the field.
      customFieldApplicationService.deleteCustomFieldItem(request.path.head, fieldId(request), request.path(2).toInt)(ctx)
    },
    // stars
    api("POST", "/stars") { (request, ctx) =>
      // The optional comment goes with whichever target is starred.
      val comment = request.param("comment")
      (request.param("issueId"), request.param("commentId"), request.param("wikiId"), request.param("pullRequestId"),
        request.param("pullRequestCommentId")) match {
        // Only one target is starred, checked in the order issue, comment, wiki, pull request,
        // pull request comment. A request with both issueId and wikiId stars the issue. The issue
        // goes as text; the other targets go as ints.
        case (Some(issue), _, _, _, _) => starApplicationService.addStarToIssue(issue, comment)(ctx)
        case (_, Some(c), _, _, _)     => starApplicationService.addStarToComment(CommentId(c.toInt), comment)(ctx)
        case (_, _, Some(wiki), _, _)  => starApplicationService.addStarToWiki(WikiId(wiki.toInt), comment)(ctx)
        case (_, _, _, Some(pr), _)    => starApplicationService.addStarToPullRequest(PullRequestId(pr.toInt), comment)(ctx)
        case (_, _, _, _, Some(c))     => starApplicationService.addStarToPullRequestComment(PullRequestCommentId(c.toInt), comment)(ctx)
        // With no target field the route answers with a failed Future rather than throwing.
        case _                         => Future.failed(new NoSuchElementException("Nothing to star"))
      }
    },
    api("GET", "/stars") { (request, ctx) => starApplicationService.allStarOfUrls(request.params("url"))(ctx) },
    api("GET", "/users/(\\d+)/stars") { (request, ctx) =>
      // Stars given to the user of the path, paged by cursor.
      starApplicationService.allStarsOfUser(UserId(request.path.head.toInt), pagination(request))(ctx)
    },
    api("GET", "/users/(\\d+)/stars/count") { (request, ctx) =>
      // since and until are optional dates, parsed as in date.
      starApplicationService.countStarsOfUser(UserId(request.path.head.toInt), CountStarQuery(date(request, "since"), date(request, "until")))(ctx)
        .map(c => Map("count" -> c))
    },
    api("GET", "/wikis/(\\d+)/stars") { (request, ctx) => starApplicationService.allStarOfWiki(WikiId(request.path.head.toInt))(ctx) },
    page("GET", "/stars") { (request, ctx) => starPages.allStarOfUrls(request.params("url"))(ctx) },
    page("POST", "/stars") { (request, ctx) =>
      // Page form of adding a star: projectId, url and awardId are required and the title defaults
      // to empty text.
      starPages.add(ProjectId(request.required("projectId").toInt), request.required("url"), request.param("title").getOrElse(""),
        request.param("comment"), UserId(request.required("awardId").toInt))(ctx)
    },
    page("POST", "/stars/(\\d+)/delete") { (request, ctx) =>
      // Deleting through the page form also names the project, which is required.
      starPages.delete(StarId(request.path.head.toInt), ProjectId(request.required("projectId").toInt))(ctx)
    },
    // watches
    api("GET", "/watchings/(\\d+)") { (request, ctx) => userWatchApplicationService.userWatchOfId(WatchId(request.path.head.toInt))(ctx) },
    api("GET", "/users/(\\d+)/watchings") { (request, ctx) =>
      // Watchings are paged by offset here: count defaults to 20, offset to 0 and the order to
      // Descending.
      userWatchApplicationService.allWatchingsOfUser(UserId(request.path.head.toInt), UserWatchQuery(request.int("count").getOrElse(20),
        request.int("offset").getOrElse(0), request.order(Order.Descending)))(ctx)
    },
    api("GET", "/users/(\\d+)/watchings/count") { (request, ctx) =>
      // Both read flags are optional and are passed as None when not sent.
      userWatchApplicationService.countWatchingsOfUser(UserId(request.path.head.toInt), request.bool("alreadyRead"),
        request.bool("resourceAlreadyRead"))(ctx).map(c => Map("count" -> c))
    },
    api("POST", "/watchings") { (request, ctx) =>
      // issueIdOrKey is required, and the note is optional.
      userWatchApplicationService.addUserWatch(AddUserWatchCommand(request.required("issueIdOrKey"), request.param("note")))(ctx)
    },
    api("PATCH", "/watchings/(\\d+)") { (request, ctx) =>
      // Replaces the note of the watch the path names.
      userWatchApplicationService.updateUserWatch(WatchId(request.path.head.toInt), UpdateUserWatchCommand(request.param("note")))(ctx)
    },
    api("DELETE", "/watchings/(\\d+)") { (request, ctx) => userWatchApplicationService.deleteWatch(WatchId(request.path.head.toInt))(ctx) },
    api("POST", "/users/(\\d+)/watchings/markAsChecked") { (request, ctx) =>
      // Marks the watchings of the user the path names as checked.
      userWatchApplicationService.markAsChecked(UserId(request.path.head.toInt))(ctx)
    },
    api("POST", "/watchings/(\\d+)/markAsRead") { (request, ctx) => userWatchApplicationService.markAsRead(WatchId(request.path.head.toInt))(ctx) },
    page("POST", "/watch/(\\d+)") { (request, ctx) => watchApplicationService.addUserWatch(IssueId(request.path.head.toInt))(ctx) },
    page("POST", "/watch/(\\d+)/delete") { (request, ctx) => watchApplicationService.deleteUserWatch(IssueId(request.path.head.toInt))(ctx) },
    page("POST", "/watch/(\\d+)/note") { (request, ctx) =>
      // The page form sends an empty note when the field is missing.
      watchApplicationService.updateNote(IssueId(request.path.head.toInt), request.param("note").getOrElse(""))(ctx)
    },
    // notifications
    api("GET", "/notifications") { (request, ctx) => notificationApplicationService.allNotifications(pagination(request))(ctx) },
    api("GET", "/notifications/count") { (request, ctx) =>
      // The count is wrapped as a count entry like the other count routes, and both read flags are
      // optional.
      notificationApplicationService.countNotification(request.bool("alreadyRead"), request.bool("resourceAlreadyRead"))(ctx).map(c => Map("count" -> c))
    },
    api("POST", "/notifications/markAsRead") { (_, ctx) => notificationApplicationService.markAsRead()(ctx).map(c => Map("count" -> c)) },
    api("POST", "/notifications/(\\d+)/markAsRead") { (request, ctx) =>
      // Marks one notification as read by the id in the path.
      notificationApplicationService.markResourceAsRead(NotificationId(request.path.head.toInt))(ctx)
    },
    api("POST", "/notifications/markResourceAsRead") { (request, ctx) =>
      // resource is required, and the service is handed it as text.
      notificationApplicationService.markResourceAsRead(request.required("resource"))(ctx)
    }
  )
}
