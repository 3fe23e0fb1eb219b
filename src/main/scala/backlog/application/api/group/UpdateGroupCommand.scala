/*
 * Holds a group update in which the name and the member list are each optional.
 */
package backlog.application.api.group

import backlog.domain.model.space.UserId

case class UpdateGroupCommand(name: Option[String], members: Option[List[UserId]])
