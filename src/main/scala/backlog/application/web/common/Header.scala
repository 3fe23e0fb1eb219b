/*
 * Builds the values a page header displays and exposes them to pages through a mixin. The factory
 * makes a HeaderDto either as a blank default or, for the dashboard, by loading the space
 * notification and disk usage, then deriving a warning flag and rendered notice text. Pages mixing
 * in Header read these through their headerDto.
 */
package backlog.application.web.common

import javax.inject.{Inject, Singleton}

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import backlog.domain.model.UserContext
import backlog.domain.model.space.DiskUsageService
import backlog.domain.model.space.SpaceNotificationRepository
import backlog.domain.model.wiki.TextRenderingService
import backlog.support.IOContext

/**
 * The self-type requires PageContents, which supplies the pageCssName that isDashboard checks.
 */
trait Header { self: PageContents =>

  protected val headerDto: HeaderDto

  def warnedDiskUsage: Boolean = headerDto.warnedDiskUsage
  def diskUsageRatio: Int = headerDto.diskUsageRatio
  def trialRemainingDays: Option[Int] = headerDto.trialRemainingDays
  def spaceInformation: Option[String] = headerDto.spaceInformation
  def isDashboard: Boolean = pageCssName.contains("Dashboard")
}

case class HeaderDto(
  warnedDiskUsage:     Boolean,
  diskUsageRatio:      Int,
  trialRemainingDays:  Option[Int],
  spaceInformation:    Option[String]
)

@Singleton
class HeaderDtoFactory @Inject() (
    spaceNotificationRepository: SpaceNotificationRepository,
    diskUsageService:            DiskUsageService,
    textRenderingService:        TextRenderingService
) {

  /**
   * The check below is strict, so a ratio of 80 gives no warning and 81 does.
   */
  private val DISK_USAGE_WARNING_THRESHOLD_RATIO = 80

  def create()(implicit
    ctx:         UserContext,
    ioContext:   IOContext,
    executor:    ExecutionContext
  ): Future[HeaderDto] = {
    // Nothing is queried here; every flag is off and there are no texts.
    Future.successful(HeaderDto(
      warnedDiskUsage    = false,
      diskUsageRatio     = 0,
      trialRemainingDays = None,
      spaceInformation   = None
    ))
  }

  def dashboard()(implicit
    ctx:         UserContext,
    ioContext:   IOContext,
    executor:    ExecutionContext
  ): Future[HeaderDto] = {
    import ctx.licence
    for {
      // The for-comprehension runs these in order: disk usage is requested only after the
      // notification lookup completes.
      spaceNotification <- spaceNotificationRepository.optSpaceNotificationOfSpaceId(ctx.space.id)
      // Non-admins get 0, so they never see the disk warning.
      diskUsageRatio <- if (ctx.user.role.isAdmin) {
        diskUsageService.calcTotalDiskUsageRate(ctx.space)
      } else Future.successful(0)
    } yield {
      val warnedDiskUsage = diskUsageRatio > DISK_USAGE_WARNING_THRESHOLD_RATIO

      val spaceInformation =
        // Missing or empty content becomes None instead of rendering an empty string.
        spaceNotification.flatMap(_.content).filter(_.nonEmpty).map(textRenderingService.render)

      HeaderDto(
        warnedDiskUsage    = warnedDiskUsage,
        diskUsageRatio     = diskUsageRatio,
        trialRemainingDays = licence.trialRemainingDays,
        spaceInformation   = spaceInformation
      )
    }
  }
}
