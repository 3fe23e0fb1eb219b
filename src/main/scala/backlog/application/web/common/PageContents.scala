/*
 * Base contract for page models. Each page must name its stylesheet, and the rest default to no
 * caching, the default theme, no project and not the home page.
 */
package backlog.application.web.common

import backlog.application.web.intercom.Intercom
import backlog.application.web.tracking.Tracking
import backlog.domain.model.project.Project

trait PageContents extends Tracking with Intercom {
  val pageCssName: Option[String]
  val allowCache: Boolean = false
  val currentTheme: String = "default"
  val usePrototype: Boolean = false
  val currentProject: Option[Project] = None
  val isHome: Boolean = false
}
