/*
 * Command payload holding only the new name for a custom field item.
 */
package backlog.application.api.customfield

case class UpdateCustomFieldItemCommand(name: String)
