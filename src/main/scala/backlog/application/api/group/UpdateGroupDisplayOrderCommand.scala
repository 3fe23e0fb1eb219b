/*
 * Holds a list of group ids, which defaults to empty when none is given.
 */
package backlog.application.api.group

import backlog.domain.model.group.GroupId

case class UpdateGroupDisplayOrderCommand(groupIds: List[GroupId] = Nil)
