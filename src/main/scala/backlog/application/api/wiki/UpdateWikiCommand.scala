/*
 * Carries an optional new name and content, plus a mail-notify flag, for a wiki update.
 */
package backlog.application.api.wiki

case class UpdateWikiCommand(name: Option[String], content: Option[String], mailNotify: Boolean)
