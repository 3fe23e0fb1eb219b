/*
 * Command payload holding only the name of a custom field item to add.
 */
package backlog.application.api.customfield

case class AddCustomFieldItemCommand(name: String)
