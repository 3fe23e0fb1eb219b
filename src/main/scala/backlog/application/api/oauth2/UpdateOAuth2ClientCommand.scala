/*
 * Has the same fields as the add command, none of them optional, so a caller must supply the whole
 * client, including its created timestamp, not just the changed values.
 */
package backlog.application.api.oauth2

import backlog.domain.model.oatuth2.{ OAuth2ClientDescription, OAuth2ClientType }

import java.time.ZonedDateTime

case class UpdateOAuth2ClientCommand(
    clientId: String,
    clientType: OAuth2ClientType,
    clientSecret: String,
    grantType: String,
    redirectUri: String,
    defaultLang: String,
    iconUrl: String,
    disabled: Boolean,
    descriptions: List[OAuth2ClientDescription],
    created: ZonedDateTime,
    updated: ZonedDateTime
)
