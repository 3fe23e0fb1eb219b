/*
 * Builds the notification settings page contents asynchronously: it first awaits the header DTO,
 * then loads the space's notification and fills the change form from it. The steps run in
 * sequence, so a failed header future skips the notification lookup entirely.
 */
package backlog.application.web.space

import backlog.application.web.common.HeaderDtoFactory
import backlog.domain.model.UserContext
import backlog.domain.model.space.SpaceNotificationRepository
import backlog.support.IOContext

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class ChangeSpaceNotificationContentsFactory @Inject()(
                                                        headerDtoFactory: HeaderDtoFactory,
                                                        spaceNotificationRepository: SpaceNotificationRepository) {

  def create()(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ChangeSpaceNotificationContents] = {

    headerDtoFactory.create().flatMap { headerDto =>

      // 既存の通知の取得を試みて、存在しなければ新規作成する
      spaceNotificationRepository.spaceNotificationOfSpaceId(ctx.space.id).recover {
        // Only NoSuchElementException is recovered; any other repository failure still fails the
        // returned future.
        case e: NoSuchElementException =>
          // The fallback notification starts with empty content, attributed to the current user.
          ctx.space.addSpaceNotification("", ctx.user.id)
      }.map { spaceNotification =>

        // Error and flash DTOs take their defaults here.
        ChangeSpaceNotificationContents(headerDto,
          changeSpaceNotificationForm = ChangeSpaceNotificationForm.fill(spaceNotification))

      }

    }
  }

}
