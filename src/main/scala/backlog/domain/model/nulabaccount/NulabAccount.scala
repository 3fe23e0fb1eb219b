package backlog.domain.model.nulabaccount

import javax.inject.Singleton

import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/**
 * A user's link to an external account; a synchronized link supplies the user's name and mail.
 */
case class NulabAccount(spaceId: SpaceId, userId: UserId, nulabId: String, synchronize: Boolean,
                        mailAddress: Option[String] = None, name: Option[String] = None) {
  def updateSynchronize(synchronize: Boolean)(by: UserId): NulabAccount = copy(synchronize = synchronize)
}

@Singleton
class NulabAccountRepository {
  private val accounts = new Table[(SpaceId, String), NulabAccount](a => (a.spaceId, a.nulabId))

  def update(account: NulabAccount)(implicit io: IOContext): Future[NulabAccount] = accounts.put(account)

  /** Fails with NoSuchElementException when the space has no account of that id. */
  def accountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[NulabAccount] =
    accounts.one(s"No such account: $nulabId")(a => a.spaceId == spaceId && a.nulabId == nulabId)
}

/** A user's role in the external account's organisation. */
sealed trait NulabAccountRole

object NulabAccountRole {
  case object Admin extends NulabAccountRole
  case object User  extends NulabAccountRole
  case object Guest extends NulabAccountRole

  val all: Seq[NulabAccountRole] = Seq(Admin, User, Guest)
}
