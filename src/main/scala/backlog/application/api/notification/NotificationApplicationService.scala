/*
 * Serves the signed-in user's notifications: listing them, counting them and marking them read.
 * Each call runs its repository work inside userPrivilegeService.hasRole. Reads use the read-only
 * IO context, while marking uses ioContextProvider.get. Follow-up steps run on
 * contexts.appOperations.
 */
package backlog.application.api.notification

import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.notification._
import backlog.domain.model.push.PushNotificationClient
import backlog.support.{ Contexts, FlagQuery, IOContextProvider, Pagination }

import scala.concurrent.Future

@Singleton
class NotificationApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    pushNotificationClient: PushNotificationClient,
    notificationRepository: NotificationRepository,
    notificationJsonFactory: NotificationJsonFactory) {

  def allNotifications(pagination: Pagination)(implicit ctx: UserContext): Future[List[NotificationJson]] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      // The page is fetched for ctx.user.id and then turned into JSON with the same io, so both
      // steps share one read-only context.
      notificationRepository.allNotificationOfReceiver(ctx.user.id)(pagination)(io).flatMap { list =>
        notificationJsonFactory.create(list)(ctx, io, contexts.appOperations)
      }(contexts.appOperations)
    }

  def countNotification(alreadyRead: Option[Boolean], resourceAlreadyRead: Option[Boolean])(implicit ctx: UserContext): Future[Int] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      // Each optional flag is wrapped in FlagQuery before it is passed as a count filter.
      notificationRepository.countNotificationOfReceiver(ctx.user.id)(FlagQuery(alreadyRead), FlagQuery(resourceAlreadyRead))(io)
    }

  def markAsRead()(implicit ctx: UserContext): Future[Int] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.get
      notificationRepository.markAsRead(ctx.user.id)(io)
    }.map { count =>
      // This runs only once the marking future succeeds. The push call's result is dropped, and
      // the repository's count is returned unchanged.
      pushNotificationClient.pushNotifiedUsers(List(ctx.user))
      count
    }(contexts.appOperations)

  def markResourceAsRead(notificationId: NotificationId)(implicit ctx: UserContext): Future[Unit] =
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.get
      // The repository result is discarded, leaving only completion or failure.
      notificationRepository.markResourceAsRead(ctx.user.id, notificationId)(io).map(_ => ())(contexts.appOperations)
    }

  def markResourceAsRead(resource: String)(implicit ctx: UserContext): Future[Boolean] =
    userPrivilegeService.hasRole() {
      // The io is declared implicit so the repository call's implicit IO parameter picks it up.
      implicit val io = ioContextProvider.get
      notificationRepository.markResourceAsRead(ctx.user.id, resource)
    }
}
