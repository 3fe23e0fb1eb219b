package backlog.application.api.project

/**
 * The color is written as "#rrggbb".
 */
case class AddIssueTypeCommand(name: String, color: String)
