/*
 * Update command where name and color are optional, so either may be None.
 */
package backlog.application.api.project

case class UpdateIssueTypeCommand(name: Option[String], color: Option[String])
