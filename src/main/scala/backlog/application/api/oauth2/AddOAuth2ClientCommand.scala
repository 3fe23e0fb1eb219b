/*
 * Holds every field of an OAuth2 client as one immutable value: identity, type and secret, grant
 * and redirect settings, display data, descriptions and the created and updated timestamps.
 */
package backlog.application.api.oauth2

import backlog.domain.model.oatuth2.{ OAuth2ClientDescription, OAuth2ClientType }

import java.time.ZonedDateTime

case class AddOAuth2ClientCommand(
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
