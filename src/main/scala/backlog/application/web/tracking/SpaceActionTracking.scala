/*
 * A single key constant feeds the presence-only session check inherited from ActionTracking.
 */
package backlog.application.web.tracking

import backlog.domain.model.UserContext

trait SpaceActionTracking extends ActionTracking {
  val UPDATED_SPACE_TRACKING_NAME = "UpdatedSpaceTracking"

  def needUpdatedSpaceTracking()(implicit ctx: UserContext): Boolean = {
    hasValueInSession(UPDATED_SPACE_TRACKING_NAME)
  }
}
