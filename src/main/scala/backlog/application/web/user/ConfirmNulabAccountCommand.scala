/*
 * Immutable command pairing a nulabId string with a synchronize flag.
 */
package backlog.application.web.user

case class ConfirmNulabAccountCommand(
  nulabId: String,
  synchronize: Boolean
)
