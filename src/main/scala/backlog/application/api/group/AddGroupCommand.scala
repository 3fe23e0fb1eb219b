/*
 * Carries a group's name and the ids of its member users.
 */
package backlog.application.api.group

import backlog.domain.model.space.UserId

case class AddGroupCommand(
    name: String,
    members: List[UserId]
)
