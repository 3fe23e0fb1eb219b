/*
 * Builds one page of the default icon chooser. The factory reads the configured default icon names
 * and derives paging from their count, the offset (0 when absent) and a limit of 50. It keeps only
 * that page's names, wrapping each in a DefaultIcon, and runs inside a Future on the caller's
 * ExecutionContext.
 */
package backlog.application.web.user

import javax.inject.Singleton

import backlog.application.web.common.{PagerCondition, PageContents}
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext

import scala.concurrent.{ExecutionContext, Future}

case class IconChooserContents(
  defaultIcons: List[DefaultIcon],
  pagerCondition: PagerCondition
) extends PageContents with SpaceActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class IconChooserContentsFactory {
  private val PER_PAGE_LIMIT = 50

  def create(offset: Option[Int])(implicit ctx: UserContext, ec: ExecutionContext): Future[IconChooserContents] = {
    Future {
      val pagerCondition = PagerCondition(
        ctx.configuration.defaultIconNames.size,
        offset.getOrElse(0),
        PER_PAGE_LIMIT)
      IconChooserContents(
        defaultIcons = ctx.configuration.defaultIconNames.slice(pagerCondition.offset, pagerCondition.lastOffset + 1).map(DefaultIcon),
        pagerCondition = pagerCondition
      )
    }
  }

}

case class DefaultIcon(fileName: String) {
  /**
   * Example: "a.png" gives "icons/a.png".
   */
  val name: String = s"icons/${fileName}"
}
