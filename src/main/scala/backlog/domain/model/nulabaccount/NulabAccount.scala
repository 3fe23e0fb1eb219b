package backlog.domain.model.nulabaccount

import backlog.domain.model.space.{ SpaceId, UserId }

/**
 * A user's link to an external account; a synchronized link supplies the user's name and mail.
 */
case class NulabAccount(spaceId: SpaceId, userId: UserId, nulabId: String, synchronize: Boolean)

@javax.inject.Singleton
class NulabAccountRepository {
  private val accounts = new backlog.support.Table[(SpaceId, String), NulabAccount](a => (a.spaceId, a.nulabId))

  /** Fails with NoSuchElementException when the space has no account of that id. */
  def accountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: backlog.support.IOContext): scala.concurrent.Future[NulabAccount] =
    accounts.one(s"No such account: $nulabId")(a => a.spaceId == spaceId && a.nulabId == nulabId)
}
