/*
 * Defines an immutable case class holding a single String, content, with value-based equality.
 */
package backlog
package application.api.space

case class UpdateSpaceNotificationCommand(content: String)
