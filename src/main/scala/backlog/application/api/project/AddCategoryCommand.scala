/*
 * Carries only the name of the category a request asks to add.
 */
package backlog.application.api.project

case class AddCategoryCommand(name: String)
