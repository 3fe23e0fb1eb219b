/*
 * Adds two checks to ActionTracking that report whether the session, reached through the implicit
 * UserContext, holds a value under a fixed key for single or multiple user additions.
 */
package backlog.application.web.tracking

import backlog.domain.model.UserContext

trait UserActionTracking extends ActionTracking {
  val ADDED_USER_TRACKING_NAME: String = "AddedUserTracking"
  val ADDED_MULTIPLE_USER_TRACKING_NAME: String = "AddedMultipleUserTracking"

  /**
   * The name constants above are the session keys checked here.
   */
  def needAddedUserTracking()(implicit ctx: UserContext): Boolean = hasValueInSession(ADDED_USER_TRACKING_NAME)
  /**
   * Uses its own key, so its answer is independent of needAddedUserTracking.
   */
  def needAddedMultipleUserTracking()(implicit ctx: UserContext): Boolean = hasValueInSession(ADDED_MULTIPLE_USER_TRACKING_NAME)
}
