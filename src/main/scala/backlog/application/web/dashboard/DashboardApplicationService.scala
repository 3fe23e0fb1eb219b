/*
 * Builds the dashboard screen's contents and answers its issue lookups. viewDashboard first
 * decides whether the view follows a registration by matching the supplied key against the stored
 * space order. It then asks the contents factory to build the page, and deletes space orders once
 * the result is marked as post-registration. Issue listings and single-issue lookups use a
 * read-only IO context, while viewDashboard uses the default one because it may delete.
 */
package backlog.application.web.dashboard

import javax.inject.{Inject, Singleton}

import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.issue.{CommentService, Issue, IssueId, IssueRepository}
import backlog.domain.model.licence.SpaceOrderRepository
import backlog.domain.model.UserContext
import backlog.support.{Contexts, IOContext, IOContextProvider}

import scala.concurrent.Future

/**
  * Dashboard画面のapplication service
  */
@Singleton
class DashboardApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    dashboardContentsFactory: DashboardContentsFactory,
    commentService: CommentService,
    issueRepository: IssueRepository,
    spaceOrderRepository: SpaceOrderRepository
) {
  import contexts.appOperations

  def viewDashboard(authKey: Option[String], flashMessage: Option[String])(
      implicit ctx: UserContext): Future[DashboardContents] = {
    implicit val io = ioContextProvider.get()

    val result = for {
      afterRegistration <- isAfterRegistration(ctx.space.spaceKey, authKey)
      contents <- dashboardContentsFactory.create(afterRegistration, flashMessage)
    } yield contents

    // 申込直後の表示に成功した場合はSpaceOrderを削除
    result.foreach { contents =>
      if (contents.afterRegistration) {
        spaceOrderRepository.remove(ctx.space.spaceKey)
        spaceOrderRepository.removeByAuthLimit()
      }
    }

    result
  }

  /**
    * 申込直後かを判定する
    */
  private def isAfterRegistration(spaceKey: String, authKey: Option[String])(
      implicit io: IOContext): Future[Boolean] = {
    authKey match {
      case Some(key) =>
        // A Some key yields true only when an order exists for the space and its authKey equals
        // the key; with no stored order the answer is false.
        spaceOrderRepository.optSpaceOrderOfSpaceKey(spaceKey).map(_.exists(_.authKey == key))
      case None =>
        Future.successful(false)
    }
  }

  /**
    * フィルタ(created / assigned / watching)に応じた未完了の自分の課題一覧を返す
    */
  def dashboardMyIssues(myIssuesUserFilter: String)(
    implicit ctx: UserContext): Future[List[Issue]] = {
    implicit val io = ioContextProvider.readOnly

    // Matching is exact and case-sensitive, so any other value, such as "Created", yields a failed
    // future rather than a thrown exception.
    myIssuesUserFilter match {
      case "created" =>
        issueRepository.allIssuesOfNotClosedByCreated(ctx.user.id, ctx.licence.attribute)
      case "assigned" =>
        issueRepository.allIssuesOfNotClosedByAssigned(ctx.user.id, ctx.licence.attribute)
      case "watching" =>
        issueRepository.allIssuesOfMyWatchingIssue(ctx.user.id, ctx.licence.attribute)
      case _ =>
        Future.failed(new IllegalArgumentException())
    }
  }

  /**
    * 課題をprojectでラップして返す
    */
  def dashboardMyIssue(issueId: IssueId)(
      implicit ctx: UserContext): Future[ProjectResource[Issue]] = {
    // The callback returns the issue unchanged and ignores the project; pairing the issue with its
    // project comes from isMemberOfIssueId, whose result is returned as is.
    userPrivilegeService.isMemberOfIssueId(issueId) { (project, issue) =>
      Future.successful(issue)
    }
  }
}
