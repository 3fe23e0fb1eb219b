package backlog.application.api.watch

/**
 * Request to watch an issue by id or key, note optional.
 */
case class AddUserWatchCommand(issueIdOrKey: String, note: Option[String] = None)
