package backlog.application.web.tracking

import com.typesafe.scalalogging.LazyLogging

import backlog.domain.model.BacklogContext

/**
 * Tracking trait to send data to Mixpanel
 */
trait Tracking extends LazyLogging {

  val afterRegistration: Boolean = false

  def isEnableMixpanelTracking()(implicit ctx: BacklogContext): Boolean = {
    // Tracking stays off when the key is absent.
    ctx.configuration.source.getBoolean("backlog.mixpanel.enableTracking", false)
  }

  /**
   * A Mixpanel API is structured around projects. It used to authenticate and match the data with a project.
   */
  def getMixpanelProjectToken()(implicit ctx: BacklogContext): String = {
    val projectToken = ctx.configuration.source.getString("backlog.mixpanel.projectToken", "")
    // An empty token is returned unchanged while tracking is off; only enabled tracking with no
    // token fails.
    if (isEnableMixpanelTracking() && projectToken.isEmpty) {
      logger.error("You must set mixpanel.projectToken when mixpanel.enableTracking is true")
      throw new IllegalStateException("mixpanel.projectToken is empty while mixpanel.enableTracking is true")
    }
    projectToken
  }

  /**
   * This is an exact, case-sensitive match on the configured scheme.
   */
  def isSecureAccess()(implicit ctx: BacklogContext): Boolean = ctx.configuration.scheme == "https"
}
