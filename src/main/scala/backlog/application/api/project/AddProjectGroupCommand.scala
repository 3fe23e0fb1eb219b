/*
 * Immutable command holding a single GroupId, compared and copied by value.
 */
package backlog.application.api.project

import backlog.domain.model.group.GroupId

case class AddProjectGroupCommand(groupId: GroupId)
