/*
 * Bundles a space, a user, the user's mail setting, space stats and an environment string, and
 * maps the user's role to a readable label.
 */
package backlog.application.web.tracking

import backlog.domain.model.space.{Role, Space, User, UserMailSetting}

case class UserTracking(space: Space, user: User, userMailSetting: UserMailSetting, spaceStats: SpaceStats, environment: String) {
  /**
   * Developer is shown as Normal User and Admin as Administrator; the other roles keep their own
   * names, split into words.
   */
  def getRoleProperty: String = user.role match {
    case Role.Admin         => "Administrator"
    case Role.Developer     => "Normal User"
    case Role.Reporter      => "Reporter"
    case Role.Viewer        => "Viewer"
    case Role.GuestReporter => "Guest Reporter"
    case Role.GuestViewer   => "Guest Viewer"
  }
}
