/*
 * Immutable update command carrying one name string, with no validation or length check.
 */
package backlog.application.api.project

case class UpdateCategoryCommand(name: String)
