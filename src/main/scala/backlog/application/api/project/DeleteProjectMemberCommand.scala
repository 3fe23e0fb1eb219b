/*
 * Immutable command value whose only field is the UserId of the member to delete.
 */
package backlog.application.api.project

import backlog.domain.model.space.UserId

case class DeleteProjectMemberCommand(userId: UserId)
