/*
 * Plain case classes that carry the initial tracking properties and a first-login flag.
 */
package backlog.application.web.tracking

case class InitProperty(distinctId: String, userProfile: UserTracking, spaceSuperProperty: SpaceSuperProperty)

case class LoggedInTracking(isFirstLogin: Boolean)
