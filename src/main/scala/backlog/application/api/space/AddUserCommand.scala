/*
 * Carries the data needed to add a user with a role.
 */
package backlog.application.api.space

import backlog.domain.model.space.Role

case class AddUserCommand(userId: String, password: String, name: String, mailAddress: String, role: Role)
