package backlog.application.api.project

import backlog.domain.model.space.UserId

/**
 * Holds only the user to make an administrator; the project is not part of this command.
 */
case class AddProjectAdministratorCommand(userId: UserId)
