/*
 * Describes registered OAuth2 clients, their types and per-language descriptions, and stores them
 * in tables keyed by client id and by (client id, language). Lookups either match id and secret
 * together or match the id alone, optionally skipping disabled clients. Updating a client keeps
 * the creator and creation time already stored.
 */
package backlog.domain.model.oatuth2

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class OAuth2ClientId(value: String) {
  /**
   * Prints the bare id, as in the "No such client" messages.
   */
  override def toString: String = value
}

/** A confidential client keeps its secret; its tokens carry no lifetime. */
sealed abstract class OAuth2ClientType(val key: String)

object OAuth2ClientType {
  case object ConfidentialClient extends OAuth2ClientType("confidential")
  case object PublicClient       extends OAuth2ClientType("public")

  /**
   * Matches the stored key exactly; any other string gives None.
   */
  def fromKey(key: String): Option[OAuth2ClientType] = List(ConfidentialClient, PublicClient).find(_.key == key)
}

/** An application allowed to obtain tokens, by the one grant type it is registered for. */
case class OAuth2Client(
    clientId: String,
    clientType: OAuth2ClientType,
    clientSecret: String,
    grantType: String,
    redirectUri: String,
    defaultLang: String,
    iconUrl: String,
    disabled: Boolean,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) {
  /**
   * Derived from clientId each time and used as the table key.
   */
  def id: OAuth2ClientId = OAuth2ClientId(clientId)

  def disable: OAuth2Client = copy(disabled = true)
}

/** A client's name and description in one language. */
case class OAuth2ClientDescription(clientId: String, lang: String, name: String, description: String)

@Singleton
class OAuth2ClientRepository {
  private val clients = new Table[OAuth2ClientId, OAuth2Client](_.id)

  def clientOfClientIdAndSecret(clientId: OAuth2ClientId, clientSecret: String)(implicit io: IOContext): Future[OAuth2Client] =
    // Both id and secret must match; a wrong secret fails with the same message as an unknown id.
    clients.one(s"No such client: $clientId")(c => c.id == clientId && c.clientSecret == clientSecret)

  def clientOfId(id: OAuth2ClientId, withDisabled: Boolean = true)(implicit io: IOContext): Future[OAuth2Client] =
    // withDisabled defaults to true; passing false makes a disabled client fail like a missing
    // one.
    clients.one(s"No such client: $id")(c => c.id == id && (withDisabled || !c.disabled))

  def add(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client] = clients.put(client)

  /** Keeps the stored creation user and time. */
  def update(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client] =
    // When no row has this id the client is stored as given, creation fields included.
    clients.put(clients.find(_.id == client.id).fold(client)(old => client.copy(createdUserId = old.createdUserId, created = old.created)))
}

@Singleton
class OAuth2ClientDescriptionRepository {
  /**
   * At most one description per client and language.
   */
  private val descriptions = new Table[(String, String), OAuth2ClientDescription](d => (d.clientId, d.lang))

  def add(description: OAuth2ClientDescription)(implicit io: IOContext): Future[OAuth2ClientDescription] = descriptions.put(description)

  def allDescriptionsOfClientId(clientId: String)(implicit io: IOContext): Future[List[OAuth2ClientDescription]] =
    Future.successful(descriptions.filter(_.clientId == clientId))

  /**
   * Removes only a row equal in every field, not every row of the client.
   */
  def remove(description: OAuth2ClientDescription)(implicit io: IOContext): Future[Unit] = descriptions.remove(_ == description)
}
