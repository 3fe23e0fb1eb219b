/*
 * Serves the API for a project's Git repositories, their pull requests, and those pull requests'
 * comments and attachments, plus one page listing the pull requests of an issue. Each route turns
 * path captures and request fields into ids, queries or commands. It passes them with its context
 * to one of three services. Shared helpers keep that parsing the same everywhere: pr reads the
 * project, repository and number captures, query builds the list filter, and clear tells a field
 * sent empty apart from one not sent.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.api.git.GitApplicationService
import backlog.application.api.pullrequest._
import backlog.application.web.pullrequest.{ PullRequestApplicationService => PullRequestPages }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.UserId
import backlog.support.{ Contexts, Order, PaginationQuery }

/**
 * The routes of a project's Git repositories and their pull requests, with their comments and
 * attachments, and the pull requests of an issue's page.
 */
@Singleton
class GitRoutes @Inject() (
    contexts: Contexts,
    gitApplicationService: GitApplicationService,
    pullRequestApplicationService: PullRequestApplicationService,
    pullRequestCommentApplicationService: PullRequestCommentApplicationService,
    pullRequestPages: PullRequestPages
) {
  import Route._
  import contexts.appOperations

  /**
   * R has two captures, so every route built on it finds the project at path.head and the
   * repository at path(1).
   */
  private val R  = "/projects/([^/]+)/git/repositories/([^/]+)"
  /**
   * PR adds the pull request number as a third capture, at path(2); a comment or attachment id
   * captured after it lands at path(3).
   */
  private val PR = R + "/pullRequests/(\\d+)"

  /**
   * Every value of a repeated integer field becomes a UserId, in the order sent.
   */
  private def users(request: Request, name: String) = request.ints(name).map(UserId(_))
  /** A field sent empty clears it; one not sent stays. */
  private def clear[A](request: Request, name: String)(f: Int => A) = request.param(name).map(v => Some(v).filter(_.nonEmpty).map(id => f(id.toInt)))

  /** The project, the repository and the pull request's number of the path. */
  private def pr(request: Request) = (request.path.head, request.path(1), request.path(2).toInt)
  /**
   * This reads path(3), so it only fits routes that capture an attachment id after PR.
   */
  private def attachmentId(request: Request) = PullRequestAttachmentId(request.path(3).toInt)

  /**
   * The list and count routes share this filter, so their numbers agree. Status, assignee, issue
   * and creator each come from repeated fields, offset is optional, and count defaults to 20.
   */
  private def query(request: Request) =
    PullRequestQuery(request.ints("statusId").map(PullRequestStatus(_)), users(request, "assigneeId"), request.ints("issueId").map(IssueId(_)),
      users(request, "createdUserId"), request.int("offset"), request.int("count").getOrElse(20))

  val all: List[Route] = List(
    // repositories
    api("GET", "/projects/([^/]+)/git/repositories") { (request, ctx) => gitApplicationService.allRepositoriesOfProject(request.path.head)(ctx) },
    api("GET", R) { (request, ctx) => gitApplicationService.repositoryOfId(request.path.head, request.path(1))(ctx) },
    // pull requests
    api("GET", R + "/pullRequests") { (request, ctx) =>
      pullRequestApplicationService.allPullRequestsOfQuery(request.path.head, request.path(1), query(request))(ctx)
    },
    api("GET", R + "/pullRequests/count") { (request, ctx) =>
      pullRequestApplicationService.countPullRequestsOfQuery(request.path.head, request.path(1), query(request))(ctx)
    },
    api("POST", R + "/pullRequests") { (request, ctx) =>
      // Summary, base and branch go through required, while a missing description becomes an empty
      // string. Issue and assignee are optional single values; notified users and attachments are
      // lists.
      pullRequestApplicationService.addPullRequest(request.path.head, request.path(1),
        AddPullRequestCommand(request.required("summary"), request.param("description").getOrElse(""), request.required("base"),
          request.required("branch"), request.int("issueId").map(IssueId(_)), request.int("assigneeId").map(UserId(_)),
          users(request, "notifiedUserId"), request.attachmentIds))(ctx)
    },
    api("GET", PR) { (request, ctx) =>
      // The \d+ capture holds only digits, but a number too large for Int makes toInt throw
      // NumberFormatException.
      val (p, r, n) = pr(request)
      pullRequestApplicationService.pullRequestOfNumber(p, r, n)(ctx)
    },
    api("PATCH", PR) { (request, ctx) =>
      val (p, r, n) = pr(request)
      // Summary, description and comment stay None when absent. Issue and assignee go through
      // clear: absent gives None (no change), empty gives Some(None) (cleared), and "12" gives
      // Some(Some(IssueId(12))).
      pullRequestApplicationService.updatePullRequest(p, r, n,
        UpdatePullRequestCommand(request.param("summary"), request.param("description"), clear(request, "issueId")(IssueId(_)),
          clear(request, "assigneeId")(UserId(_)), request.param("comment"), users(request, "notifiedUserId"), request.attachmentIds))(ctx)
    },
    // comments
    api("GET", PR + "/comments") { (request, ctx) =>
      val (p, r, n) = pr(request)
      // maxId and minId are parsed as Long, the order defaults to Descending, and count defaults
      // to 20.
      pullRequestCommentApplicationService.allCommentsOfPullRequest(p, r, n, PaginationQuery(request.param("maxId").map(_.toLong),
        request.param("minId").map(_.toLong), request.order(Order.Descending), request.int("count").getOrElse(20)))(ctx)
    },
    api("GET", PR + "/comments/count") { (request, ctx) =>
      val (p, r, n) = pr(request)
      pullRequestCommentApplicationService.countAllCommentsOfPullRequest(p, r, n)(ctx)
    },
    api("POST", PR + "/comments") { (request, ctx) =>
      val (p, r, n) = pr(request)
      pullRequestCommentApplicationService.addPullRequestComment(p, r, n,
        AddPullRequestCommentCommand(request.param("content").getOrElse(""), users(request, "notifiedUserId"), request.attachmentIds))(ctx)
    },
    api("PATCH", PR + "/comments/(\\d+)") { (request, ctx) =>
      val (p, r, n) = pr(request)
      // The comment id is the capture after the pull request number.
      pullRequestCommentApplicationService.updatePullRequestComment(p, r, n, PullRequestCommentId(request.path(3).toInt),
        UpdatePullRequestCommentCommand(request.required("content")))(ctx)
    },
    // attachments
    api("GET", PR + "/attachments") { (request, ctx) =>
      val (p, r, n) = pr(request)
      pullRequestApplicationService.allAttachmentOfPullRequest(p, r, n)(ctx)
    },
    api("GET", PR + "/attachments/(\\d+)") { (request, ctx) =>
      val (p, r, n) = pr(request)
      pullRequestApplicationService.attachmentOfId(p, r, n, attachmentId(request))(ctx)
    },
    api("GET", PR + "/attachments/(\\d+)/download") { (request, ctx) =>
      val (p, r, n) = pr(request)
      // resource.data pairs the attachment with its stream. The file is offered under the
      // attachment's name, with its name, stream and size passed to Response.download.
      pullRequestApplicationService.downloadAttachment(p, r, n, attachmentId(request))(ctx).map { resource =>
        val (attachment, in) = resource.data
        Response.download(attachment.name, (attachment.name, in, attachment.size))
      }
    },
    api("DELETE", PR + "/attachments/(\\d+)") { (request, ctx) =>
      val (p, r, n) = pr(request)
      pullRequestApplicationService.deleteAttachmentOfId(p, r, n, attachmentId(request))(ctx)
    },
    // the pull requests of an issue's page
    page("GET", "/projects/([^/]+)/issues/(\\d+)/pullRequests") { (request, ctx) =>
      // This page route has its own path shape: the project is at path.head and the issue id at
      // path(1).
      pullRequestPages.getPullRequestOfIssue(request.path.head, IssueId(request.path(1).toInt))(ctx)
    }
  )
}
