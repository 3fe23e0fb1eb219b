/*
 * Tracking flags are session keys, and a check only tests that a key is present, never its stored
 * value.
 */
package backlog.application.web.tracking

import backlog.domain.model.UserContext

trait ActionTracking {
  def hasValueInSession(key: String)(implicit ctx: UserContext): Boolean = ctx.sessionValues.get(key).isDefined
}

object ActionTracking {
  val LOGGED_IN_TRACKING_NAME = "LoggedInTracking"
}
