package backlog.server

import backlog.domain.model.{ BacklogMessages, UserContext }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.Licence
import backlog.domain.model.space.{ Space, User, UserSetting }

/**
 * The UserContext of a request or a job, built from the signed-in user, the space and its licence.
 */
case class DefaultUserContext(
    user: User,
    userSetting: UserSetting,
    baseUrl: String,
    space: Space,
    licence: Licence,
    configuration: BacklogConfiguration,
    messages: BacklogMessages,
    hasProjectLeaderRole: Boolean,
    sessionValues: Map[String, String] = Map.empty,
    cookieValues: Map[String, String] = Map.empty
) extends UserContext
