/*
 * Carries only a mail-notify flag as the whole command's data.
 */
package backlog
package application.api.wiki

case class DeleteWikiCommand(mailNotify: Boolean)
