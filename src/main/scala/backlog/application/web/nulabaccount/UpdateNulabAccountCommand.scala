/*
 * Groups four optional values for an account update request, each possibly absent.
 */
package backlog.application.web.nulabaccount

case class UpdateNulabAccountCommand(
    uniqueId: Option[String],
    mailAddress: Option[String],
    name: Option[String],
    acceptedInvitation: Option[Boolean]
)
