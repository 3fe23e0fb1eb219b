/*
 * Authenticates API callers for a space. A Basic authorization header is decoded to a user id and
 * password and checked against the stored BCrypt hash, or an API key is resolved to its user.
 * Caller IPs are matched against the space's allowed addresses. Each lookup runs on a read-only IO
 * context, and rejection surfaces as a failed Future.
 */
package backlog.application.api.auth

import java.net.InetAddress

import backlog.domain.model.project.ProjectUserRepository
import backlog.domain.model.space._
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }
import javax.inject.{ Inject, Singleton }
import org.apache.commons.codec.binary.Base64
import org.mindrot.jbcrypt.BCrypt

import scala.concurrent.Future

@Singleton
class AuthenticateApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userRepository: UserRepository,
    projectMemberRepository: ProjectUserRepository,
    apiKeyRepository: ApiKeyRepository,
    remoteAddressRepository: RemoteAddressRepository) {

  import contexts.appOperations

  def authBasic(spaceId: SpaceId, authValue: String): Future[User] = {
    // A missing or malformed header fails with NoSuchElementException, the same as a wrong
    // password, so callers cannot tell the two apart.
    userIdAndPassword(authValue).map(x => login(spaceId, x._1, x._2)).getOrElse(Future.failed(new NoSuchElementException))
  }

  def findUserByApiKey(spaceId: SpaceId, apiKey: ApiKeyId): Future[User] = {
    implicit val io = ioContextProvider.readOnly
    apiKeyRepository.apiKeyOfId(apiKey) flatMap (key => userRepository.userOfId(key.userId, spaceId, FlagQuery.True))
  }

  def validateRemoteAddress(spaceId: SpaceId, remoteIp: InetAddress): Future[Boolean] = {
    implicit val io = ioContextProvider.readOnly
    remoteAddressRepository.findBySpaceId(spaceId).map {
      // A space with no registered addresses accepts every IP.
      case Nil => true
      case seq => seq.exists(_.validate(remoteIp))
    }
  }

  def validateRemoteAddress(spaceId: SpaceId, remoteIps: Seq[InetAddress]): Future[Boolean] = {
    Future
      .sequence(remoteIps.map(validateRemoteAddress(spaceId, _)))
      .map(_.exists(_ == true))
  }

  def hasProjectLeaderRole(user: User): Future[Boolean] = {
    implicit val io = ioContextProvider.readOnly
    projectMemberRepository.hasProjectLeaderRole(user)
  }

  private def login(spaceId: SpaceId, userId: String, password: String): Future[User] = {
    implicit val io = ioContextProvider.readOnly
    // Future.filter fails with NoSuchElementException when the check is false, which includes
    // users with no stored password.
    userRepository.userOfUserId(userId, spaceId) filter (user => user.password.exists(BCrypt.checkpw(password, _)))
  }

  private def userIdAndPassword(header: String): Option[(String, String)] =
    if (header.toUpperCase.startsWith("BASIC ")) decodeBase64(header.substring(6)) else None

  private def decodeBase64(credentials: String): Option[(String, String)] = {
    val decoded = new String(Base64.decodeBase64(credentials.getBytes()))
    // The limit of 2 splits at the first colon only, so "user:pa:ss" gives the password "pa:ss".
    val split = decoded.split(":", 2)
    if (split.length == 2) Option((split(0), split(1))) else None
  }

}
