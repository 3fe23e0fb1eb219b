/*
 * Wraps a list of project IDs, which defaults to empty.
 */
package backlog.application.api.project

import backlog.domain.model.project.ProjectId

case class UpdateProjectDisplayOrderCommand(
    projectIds: List[ProjectId] = Nil)
