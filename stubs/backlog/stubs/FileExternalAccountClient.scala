/*
 * Builds every answer from the JSON file named by account.file, which it reads again on each call,
 * so edits to the file apply without a restart. A missing account ID gives LoginFailed,
 * DisconnectFailed or a failed future. Unregistered space keys are only logged and collected in
 * the unregistered set.
 */
package backlog.stubs

// Stand-in for the outside external account service (sign-in service): its accounts, groups and
// organisation are read from the JSON file of the setting account.file at each call. It has no
// sign-in page: its authentication URL is this service's callback, whose query names the account
// that signed in (account=ID), or error= for a cancelled sign-in. It grants nothing by itself.

import java.net.URLEncoder
import java.nio.file.{ Files, Paths }
import java.util.concurrent.ConcurrentHashMap
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.nulabaccount._
import backlog.domain.model.space.Space
import com.fasterxml.jackson.databind.{ JsonNode, ObjectMapper }
import com.typesafe.scalalogging.LazyLogging

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.util.Try

@Singleton
class FileExternalAccountClient @Inject() (configuration: BacklogConfiguration) extends NulabAccountAPIClient with LazyLogging {

  /** The keys of the spaces whose application was unregistered. */
  val unregistered: java.util.Set[String] = ConcurrentHashMap.newKeySet[String]()

  private def path = Paths.get(configuration.source.getString("account.file", "stubs/accounts.json"))

  private def file: JsonNode = new ObjectMapper().readTree(path.toFile)

  private def text(node: JsonNode, field: String): Option[String] = Option(node.get(field)).filterNot(_.isNull).map(_.asText)

  private def accounts: List[NulabAccountSpaceAccount] =
    Option(file.get("accounts")).toList.flatMap(_.elements.asScala).map { a =>
      NulabAccountSpaceAccount(a.get("id").asText, text(a, "invitationNulabId"),
        NulabAccountRole.all.find(r => text(a, "role").contains(r.toString)).getOrElse(NulabAccountRole.User),
        text(a, "uniqueId"), text(a, "email").getOrElse(""), text(a, "name"), text(a, "acceptedInvitation").forall(_.toBoolean))
    }

  private def account(nulabId: String): NulabAccountSpaceAccount =
    accounts.find(_.nulabId == nulabId).getOrElse(throw new NoSuchElementException(s"No such account: $nulabId"))

  override def isOk: Future[Boolean] = Future.successful(Files.isReadable(path))

  override def buildAuthenticationUrl(space: Space, baseUrl: String, url: Option[String]): String =
    s"$baseUrl/login/account/callback?" + url.fold("")(u => "url=" + URLEncoder.encode(u, "UTF-8") + "&") + "account="

  override def negotiateCallback(queryString: Map[String, Seq[String]], space: Space, baseUrl: String): Future[NegotiationResult] =
    Future.successful(
      if (queryString.contains("error")) LoginCancelled
      else Try(account(queryString.get("account").flatMap(_.headOption).getOrElse(""))).fold[NegotiationResult](LoginFailed,
        a => NegotiationSuccess(a.nulabId, a.uniqueId.getOrElse(a.nulabId), a.name.getOrElse(a.mailAddress), a.mailAddress)))

  override def nulabAccountOriginalDataByNulabId(nulabId: String): Future[NulabAccountOriginalData] = Future.fromTry(Try {
    val a = account(nulabId)
    NulabAccountOriginalData(a.nulabId, a.uniqueId.getOrElse(a.nulabId), a.mailAddress, a.name.getOrElse(a.mailAddress))
  })

  override def disconnect(space: Space, nulabId: String): Future[DisconnectResult] =
    Future.successful(Try(account(nulabId)).fold[DisconnectResult](DisconnectFailed, _ => DisconnectSuccess))

  /** The organisation of the file, when it has that key. */
  override def getSpace(spaceKey: String): Future[NulabAccountSpace] = Future.fromTry(Try {
    val organisation = file.get("organisation")
    if (text(organisation, "key").contains(spaceKey)) {
      val members = accounts
      NulabAccountSpace(text(organisation, "name").getOrElse(spaceKey), members,
        Option(file.get("groups")).toList.flatMap(_.elements.asScala).map { g =>
          val ids = g.get("members").elements.asScala.map(_.asText).toSet
          NulabAccountSpaceGroup(g.get("key").asText, g.get("name").asText, members.filter(m => ids(m.nulabId)))
        })
    } else throw new NoSuchElementException(s"No such organisation: $spaceKey")
  })

  override def unregisterApplication(space: Space): Future[Unit] = {
    logger.info(s"Unregistered the application of space ${ space.spaceKey }")
    unregistered.add(space.spaceKey)
    Future.successful(())
  }
}
