/*
 * Command holding a group's new name and user ids to add.
 */
package backlog.application.web.space

import backlog.domain.model.space.UserId

case class UpdateGroupCommand(name: String, addingMembers: List[UserId])
