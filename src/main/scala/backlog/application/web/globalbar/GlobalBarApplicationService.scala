/*
 * Serves per-user data for the current user: recent projects, recently viewed issues and wikis,
 * watched items and notifications, plus counts for polling and actions that mark notifications
 * read and watches checked. Every public method runs its body inside
 * userPrivilegeService.hasRole(). It takes an IO context from ioContextProvider, using readOnly
 * for queries and get for the two marking actions, and queries a repository by ctx.user.id. List
 * results are turned into DTOs by a factory that receives the same io and appOperations.
 * Notification and watch methods live in self-typed traits mixed into the service, so they reach
 * its injected fields directly.
 */
package backlog.application.web.globalbar

import javax.inject.Inject
import javax.inject.Singleton

import scala.concurrent.Future

import backlog.application.UserPrivilegeService
import backlog.application.api.notification.NotificationJsonFactory
import backlog.domain.model.UserContext
import backlog.domain.model.issue.UserRecentIssueRepository
import backlog.domain.model.notification.NotificationRepository
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.space.UserId
import backlog.domain.model.watch.UserWatchQuery
import backlog.domain.model.watch.UserWatchRepository
import backlog.domain.model.wiki.UserRecentWikiRepository
import backlog.support.Contexts
import backlog.support.FlagQuery
import backlog.support.IOContextProvider
import backlog.support.Order
import backlog.support.OffsetPagination
import backlog.support.PaginationQuery

/**
 * A single injected instance holds all repositories and factories; the import of contexts brings
 * appOperations into scope, which every DTO factory call needs.
 */
@Singleton
case class GlobalBarApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    pushNotificationClient: PushNotificationClient,
    projectDtoFactory: ProjectDtoFactory,
    issueDtoFactory: IssueDtoFactory,
    wikiDtoFactory: WikiDtoFactory,
    watchItemDtoFactory: WatchItemDtoFactory,
    projectRepository: ProjectRepository,
    userRecentIssueRepository: UserRecentIssueRepository,
    userRecentWikiRepository: UserRecentWikiRepository,
    notificationRepository: NotificationRepository,
    notificationJsonFactory: NotificationJsonFactory,
    watchRepository: UserWatchRepository)
    extends NotificationPorts
    with WatchPorts {
  import contexts._

  /**
   * The for-comprehension chains the Futures, so the DTO factory runs only after the repository
   * query succeeds, and a failure in either step fails the returned Future.
   */
  def allRelatedProjectsOrderRecent()(implicit ctx: UserContext): Future[List[ProjectDto]] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.readOnly
    for {
      list <- projectRepository.allRelatedProjectsOrderRecent(ctx.user.id)(io)
      dto <- projectDtoFactory.create(list)(io, appOperations)
    } yield dto
  }

  def recentlyViewedIssues(pagination: OffsetPagination)(implicit ctx: UserContext): Future[List[IssueDto]] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.readOnly
    for {
      list <- userRecentIssueRepository.recentlyViewedIssues(ctx.user.id, pagination)(io)
      dto <- issueDtoFactory.create(list)(ctx, io, appOperations)
    } yield dto
  }

  def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(implicit ctx: UserContext): Future[List[WikiDto]] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      for {
        list <- userRecentWikiRepository.recentlyViewedWikis(ctx.user.id, pagination)(io)
        dto <- wikiDtoFactory.create(list)(io, appOperations)
      } yield dto
    }

  def getWatchItems()(implicit ctx: UserContext): Future[List[WatchItemDto]] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.readOnly
    for {
      // Fetches at most 100 watched items; there is no paging here.
      list <- watchRepository.allWatchingsOfUser(ctx.user.id, UserWatchQuery(limit = 100))(io)
      dto <- watchItemDtoFactory.create(list)(ctx, io, appOperations)
    } yield dto
  }
}

/**
 * The self-type limits this trait to GlobalBarApplicationService, so it can use the service's
 * fields. The class-level import of contexts does not reach trait bodies, so appOperations is
 * imported again here.
 */
trait NotificationPorts { service: GlobalBarApplicationService =>
  import service.contexts.appOperations

  val defaultFetchLimit: Int = 10
  val maxFetchLimit: Int = 50

  def countNotification(alreadyRead: Option[Boolean], resourceAlreadyRead: Option[Boolean])(implicit ctx: UserContext): Future[Int] =
    service.userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      notificationRepository
        .countNotificationOfReceiver(ctx.user.id, FlagQuery(alreadyRead), FlagQuery(resourceAlreadyRead))(io)
    }

  def getNotifications(minId: Option[Long], maxId: Option[Long], limit: Option[Int])(implicit ctx: UserContext): Future[NotificationsDto] =
    service.userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      // Clamps the requested size to the range 10..50: None gives 10, 5 gives 10, 30 gives 30 and
      // 80 gives 50.
      val fetchLimit = math.min(math.max(limit.getOrElse(defaultFetchLimit), defaultFetchLimit), maxFetchLimit)
      for {
        // Counts with fetchLimit + 1 so that a result above fetchLimit sets the has-more flag in
        // the yield. For example, with fetchLimit 10 a count of 11 reports more pages.
        count <- notificationRepository.countNotificationOfReceiver(ctx.user.id, minId, maxId, fetchLimit + 1)(io)
        // When minId is given, the unread total is not queried and 0 is returned in its place.
        notReadCount <- if (minId.isDefined)
                         Future.successful(0)
                       else
                         notificationRepository.countByUserIdAndAlreadyRead(ctx.user.id, FlagQuery.False)(io)
        // Newest first, bounded by maxId and minId. Only fetchLimit rows are loaded, while the
        // count above used one extra.
        notifications <- notificationRepository
                          .allNotificationOfReceiver(ctx.user.id, PaginationQuery(maxId, minId, Order.Descending, fetchLimit))(io)
        jsons <- notificationJsonFactory.create(notifications)(ctx, io, appOperations)
      } yield NotificationsDto(count > fetchLimit, notReadCount, jsons)
    }

  def getContentsByTimer()(implicit ctx: UserContext): Future[TimerContents] = userPrivilegeService.hasRole() {
    val io = ioContextProvider.readOnly
    for {
      notReadCount <- notificationRepository.countByUserIdAndAlreadyRead(ctx.user.id, FlagQuery.False)(io)
      // Counts watches not yet checked, with FlagQuery.Both leaving the second flag unfiltered.
      uncheckedNoticeCount <- watchRepository.countWatchingsOfUser(ctx.user.id, FlagQuery.False, FlagQuery.Both)(io)
    } yield TimerContents(notReadCount, uncheckedNoticeCount)
  }

  def markAsRead()(implicit ctx: UserContext): Future[Unit] =
    service.userPrivilegeService
      .hasRole() {
        // Uses a writable context from get, because this call updates rows.
        val io = ioContextProvider.get
        notificationRepository.markAsRead(ctx.user.id)(io)
      }
      .map { _ =>
        pushNotificationClient.pushNotifiedUsers(List(ctx.user))
      }
}

trait WatchPorts { service: GlobalBarApplicationService =>

  def markAsNoticeChecked()(implicit ctx: UserContext): Future[Unit] =
    service.userPrivilegeService.hasRole() {
      // Writable context, since markAsChecked updates the user's watch rows.
      val io = ioContextProvider.get
      watchRepository.markAsChecked(ctx.user.id)(io)
    }
}
