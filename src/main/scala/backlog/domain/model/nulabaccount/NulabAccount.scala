package backlog.domain.model.nulabaccount

import java.util.concurrent.atomic.AtomicInteger
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.space.{ Space, SpaceId, UserId, UserRepository }
import backlog.support.{ FlagQuery, IOContext }

import scala.concurrent.{ ExecutionContext, Future }

case class NulabAccountId(value: Int) {
  override def toString: String = value.toString
}

/**
 * A user's link to an external account; a synchronized link supplies the user's name and mail.
 */
case class NulabAccount(spaceId: SpaceId, userId: UserId, nulabId: String, synchronize: Boolean,
                        mailAddress: Option[String] = None, name: Option[String] = None,
                        id: NulabAccountId = NulabAccountId(0),
                        invitationNulabId: Option[String] = None,
                        uniqueId: Option[String] = None,
                        image: Option[String] = None,
                        verified: Boolean = false,
                        role: Option[NulabAccountRole] = None,
                        acceptedInvitation: Boolean = false,
                        updatedUserId: Option[UserId] = None) {
  def updateSynchronize(synchronize: Boolean)(by: UserId): NulabAccount = copy(synchronize = synchronize, updatedUserId = Some(by))

  /** The values are assigned as given; acceptedInvitation only when Some. */
  def update(uniqueId: Option[String], mailAddress: Option[String], name: Option[String], updatedUserId: Option[UserId] = None,
             image: Option[String] = None, acceptedInvitation: Option[Boolean] = None): NulabAccount =
    copy(uniqueId = uniqueId, mailAddress = mailAddress, name = name, image = image,
      acceptedInvitation = acceptedInvitation.getOrElse(this.acceptedInvitation), updatedUserId = updatedUserId)

  /** The profile of the remote account; synchronize only when Some. */
  def updateByOriginalData(data: NulabAccountOriginalData, synchronize: Option[Boolean], updatedUserId: UserId): NulabAccount =
    copy(uniqueId = Some(data.uniqueId), mailAddress = Some(data.email), name = Some(data.name),
      synchronize = synchronize.getOrElse(this.synchronize), updatedUserId = Some(updatedUserId))

  def updateRole(role: NulabAccountRole): NulabAccount = copy(role = Some(role))
}

object NulabAccount {
  /** A link a user made to their own account. */
  def newNulabAccount(spaceId: SpaceId, userId: UserId, synchronize: Boolean, nulabId: String, uniqueId: Option[String],
                      email: Option[String], name: Option[String]): NulabAccount =
    NulabAccount(spaceId, userId, nulabId, synchronize, email, name, uniqueId = uniqueId)

  /** A link to a member of the external organisation. */
  def newNulabAccount(spaceId: SpaceId, userId: UserId, verified: Boolean, nulabId: String, invitationNulabId: Option[String],
                      uniqueId: Option[String], mailAddress: Option[String], name: Option[String], role: Option[NulabAccountRole],
                      acceptedInvitation: Boolean): NulabAccount =
    NulabAccount(spaceId, userId, nulabId, synchronize = false, mailAddress, name, invitationNulabId = invitationNulabId,
      uniqueId = uniqueId, verified = verified, role = role, acceptedInvitation = acceptedInvitation)
}

/**
 * The links live in the rows of their users: a user has at most one.
 */
@Singleton
class NulabAccountRepository @Inject() (userRepository: UserRepository) {
  private val sequence = new AtomicInteger()

  private def users = userRepository.users

  /** Links the account to its user. */
  def update(account: NulabAccount)(implicit io: IOContext): Future[NulabAccount] =
    users.find(_.id == account.userId).fold(Future.failed[NulabAccount](new NoSuchElementException(s"No such user: ${ account.userId }"))) {
      user => users.put(user.updateByNulabAccount(account)); Future.successful(account)
    }

  /** Stores the account under a new id. */
  def add(account: NulabAccount)(implicit io: IOContext): Future[NulabAccount] =
    update(account.copy(id = NulabAccountId(sequence.incrementAndGet())))

  def remove(account: NulabAccount)(implicit io: IOContext): Future[Unit] = {
    users.find(u => u.id == account.userId && u.nulabAccount.exists(_.id == account.id)).foreach(u => users.put(u.copy(nulabAccount = None)))
    Future.successful(())
  }

  /** Fails with NoSuchElementException when the space has no account of that id. */
  def accountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[NulabAccount] =
    users.find(u => u.spaceId == spaceId && u.nulabAccount.exists(_.nulabId == nulabId)).flatMap(_.nulabAccount)
      .fold(Future.failed[NulabAccount](new NoSuchElementException(s"No such account: $nulabId")))(Future.successful)
}

@Singleton
class NulabAccountService @Inject() (nulabAccountRepository: NulabAccountRepository, userRepository: UserRepository) {

  /** The space's account of nulabId; the link of a disabled user is deleted and gives None. */
  def findWithDeleteDisableUser(space: Space, nulabId: String)(implicit io: IOContext, ec: ExecutionContext): Future[Option[NulabAccount]] =
    nulabAccountRepository.accountOfNulabId(space.id, nulabId).flatMap { account =>
      userRepository.userOfId(account.userId, space.id, FlagQuery.True).map(_ => Option(account)).recoverWith {
        case _: NoSuchElementException => deleteNulabAccount(account).map(_ => None)
      }
    }.recover { case _: NoSuchElementException => None }

  def addNulabAccount(account: NulabAccount)(implicit io: IOContext, ec: ExecutionContext): Future[NulabAccount] =
    nulabAccountRepository.add(account)

  def updateNulabAccount(account: NulabAccount)(implicit io: IOContext, ec: ExecutionContext): Future[NulabAccount] =
    nulabAccountRepository.update(account)

  def deleteNulabAccount(account: NulabAccount)(implicit io: IOContext, ec: ExecutionContext): Future[Unit] =
    nulabAccountRepository.remove(account)
}

/** A user's role in the external account's organisation. */
sealed trait NulabAccountRole {
  def isAdmin: Boolean = this == NulabAccountRole.Admin
}

object NulabAccountRole {
  case object Admin extends NulabAccountRole
  case object User  extends NulabAccountRole
  case object Guest extends NulabAccountRole

  val all: Seq[NulabAccountRole] = Seq(Admin, User, Guest)
}

/** The profile of a remote account. */
case class NulabAccountOriginalData(nulabId: String, uniqueId: String, email: String, name: String)

/** The external organisation, with its members and groups. */
case class NulabAccountSpace(name: String, members: List[NulabAccountSpaceAccount], groups: List[NulabAccountSpaceGroup])

case class NulabAccountSpaceAccount(nulabId: String, invitationNulabId: Option[String], role: NulabAccountRole, uniqueId: Option[String],
                                    mailAddress: String, name: Option[String], acceptedInvitation: Boolean)

case class NulabAccountSpaceGroup(key: String, name: String, members: List[NulabAccountSpaceAccount])

/** How a sign-in at the external service ended. */
sealed trait NegotiationResult

case object LoginCancelled extends NegotiationResult

case class LoginFailed(e: Throwable) extends NegotiationResult

case class NegotiationSuccess(nulabId: String, uniqueId: String, name: String, email: String) extends NegotiationResult

sealed trait DisconnectResult

case object DisconnectSuccess extends DisconnectResult

case class DisconnectFailed(e: Throwable) extends DisconnectResult

/**
 * The external account service: its sign-in, its accounts and its organisations.
 */
trait NulabAccountAPIClient {
  /** Whether the service can be reached. */
  def isOk: Future[Boolean]

  /** Where a user signs in; the service then calls back with the account, and url, if any. */
  def buildAuthenticationUrl(space: Space, baseUrl: String, url: Option[String]): String

  def negotiateCallback(queryString: Map[String, Seq[String]], space: Space, baseUrl: String): Future[NegotiationResult]

  def nulabAccountOriginalDataByNulabId(nulabId: String): Future[NulabAccountOriginalData]

  def disconnect(space: Space, nulabId: String): Future[DisconnectResult]

  /** The organisation of that key. */
  def getSpace(spaceKey: String): Future[NulabAccountSpace]

  def unregisterApplication(space: Space): Future[Unit]
}
