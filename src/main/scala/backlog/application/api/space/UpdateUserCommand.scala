/*
 * Holds optional user changes; each field defaults to None, so callers can name any subset.
 */
package backlog.application.api.space

import backlog.domain.model.space.Role

case class UpdateUserCommand(
  password: Option[String] = None,
  name: Option[String] = None,
  mailAddress: Option[String] = None,
  role: Option[Role] = None
)
