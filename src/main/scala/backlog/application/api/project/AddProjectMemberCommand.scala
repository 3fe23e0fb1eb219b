/*
 * Immutable command holding a single UserId, compared and copied by value.
 */
package backlog.application.api.project

import backlog.domain.model.space.UserId

case class AddProjectMemberCommand(userId: UserId)
