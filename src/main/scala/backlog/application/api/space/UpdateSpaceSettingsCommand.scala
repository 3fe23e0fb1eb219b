/*
 * Holds optional new values for space settings in an immutable case class.
 */
package backlog.application.api.space

import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.space.UserId

/**
 * Unlike the user command, no field has a default, so every caller must pass all five.
 */
case class UpdateSpaceSettingsCommand(
  name: Option[String],
  ownerId: Option[UserId],
  img: Option[Boolean],
  useNulabAccount: Option[Boolean],
  textFormattingRule: Option[TextFormattingRule]
)
