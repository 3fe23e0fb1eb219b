/*
 * Immutable command holding the memo text that create copies into a new ApiKey.
 */
package backlog.application.web.user

case class CreateApiKeyCommand(memo: String)
