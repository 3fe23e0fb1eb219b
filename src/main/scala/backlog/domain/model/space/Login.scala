/*
 * Models and in-memory repositories for sign-in: "remember me" records, a per-user login history
 * and the space's IP allow-list rules. Each repository wraps one Table, built with the function
 * that gives a row's key, and answers with Futures. AutoLoginUser.create and
 * LoginHistory.userLogin stamp the current time when they build a record. A history built by
 * userLogin carries a placeholder id and gets its real id only in LoginHistoryRepository.add.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class AutoLoginUserId(value: String)

/** The "remember me" record, keyed by the session id. */
case class AutoLoginUser(id: AutoLoginUserId, spaceId: SpaceId, userId: UserId, createdUserId: Option[UserId], created: ZonedDateTime)

object AutoLoginUser {
  /**
   * created is taken from the clock in the system default zone at the moment of the call, not
   * passed in.
   */
  def create(id: String, spaceId: SpaceId, userId: UserId, createdUserId: Option[UserId]): AutoLoginUser =
    AutoLoginUser(AutoLoginUserId(id), spaceId, userId, createdUserId, ZonedDateTime.now())
}

@Singleton
class AutologinUserRepository {
  /**
   * Rows are keyed by their AutoLoginUserId.
   */
  private val users = new Table[AutoLoginUserId, AutoLoginUser](_.id)

  def add(user: AutoLoginUser)(implicit io: IOContext): Future[AutoLoginUser] = users.put(user)

  /**
   * Removes every row whose id matches; an unknown id removes nothing.
   */
  def removeById(id: AutoLoginUserId)(implicit io: IOContext): Future[Unit] = users.remove(_.id == id)
}

case class LoginHistory(
    id: Int,
    spaceId: SpaceId,
    userId: UserId,
    locale: Option[String],
    localName: Option[String],
    localAddr: Option[String],
    localPort: Option[Int],
    remoteHost: Option[String],
    remoteAddr: Option[String],
    remotePort: Option[Int],
    userAgent: Option[String],
    acceptLanguage: Option[String],
    acceptEncoding: Option[String],
    acceptCharset: Option[String],
    clientTimezoneOffset: Option[Long],
    updated: ZonedDateTime
)

object LoginHistory {
  def userLogin(user: User,
                locale: Option[String],
                localName: Option[String],
                localAddr: Option[String],
                localPort: Option[Int],
                remoteHost: Option[String],
                remoteAddr: Option[String],
                remotePort: Option[Int],
                userAgent: Option[String],
                acceptLanguage: Option[String],
                acceptEncoding: Option[String],
                acceptCharset: Option[String],
                clientTimezoneOffset: Option[Long]): LoginHistory =
    // Id 0 is only a placeholder until LoginHistoryRepository.add replaces it; space and user ids
    // come from the User, and updated is the current time.
    LoginHistory(0, user.spaceId, user.id, locale, localName, localAddr, localPort, remoteHost, remoteAddr, remotePort,
      userAgent, acceptLanguage, acceptEncoding, acceptCharset, clientTimezoneOffset, ZonedDateTime.now())
}

@Singleton
class LoginHistoryRepository {
  private[model] val histories = new Table[Int, LoginHistory](_.id)

  def add(history: LoginHistory)(implicit io: IOContext): Future[LoginHistory] =
    // Whatever id the history carries, the one from histories.nextId() takes its place, so the id
    // of the returned value is the one to keep.
    histories.put(history.copy(id = histories.nextId()))

  /** The time of the oldest of the user's newest keepCount entries; None when there are fewer. */
  def optOldestLoginHistoryUpdatedOfUser(userId: UserId, keepCount: Int)(implicit io: IOContext): Future[Option[ZonedDateTime]] = {
    // Newness is judged by id, not by updated: with keepCount 3 and ids 7, 5, 2, 1, newest is 7,
    // 5, 2 and the result is the time of entry 2; with only ids 7 and 5 the result is None.
    val newest = histories.filter(_.userId == userId).sortBy(h => -h.id).take(keepCount)
    // keepCount 0 or below gives None, because take leaves nothing and lastOption of an empty list
    // is None.
    Future.successful(if (newest.size < keepCount) None else newest.lastOption.map(_.updated))
  }

  def removeOlderThanUpdatedByUser(userId: UserId, before: ZonedDateTime)(implicit io: IOContext): Future[Unit] =
    // isBefore is strict, so an entry whose updated equals before is kept.
    histories.remove(h => h.userId == userId && h.updated.isBefore(before))
}

/** One rule of the space's IP allow-list: an address, or a range written with "*" for any part. */
case class RemoteAddress(spaceId: SpaceId, pattern: String) {
  def validate(ip: java.net.InetAddress): Boolean = {
    val parts = ip.getHostAddress.split("[.:]")
    val rule  = pattern.trim.split("[.:]")
    // The part counts must agree, so a rule with four dotted parts never matches an address
    // written with colons; "*" stands only for a whole part, and a part such as "19*" is compared
    // literally.
    parts.length == rule.length && parts.zip(rule).forall { case (p, r) => r == "*" || r == p }
  }
}

@Singleton
class RemoteAddressRepository {
  /**
   * The key is the (space, pattern) pair, so one pattern can appear in many spaces.
   */
  private val addresses = new Table[(SpaceId, String), RemoteAddress](a => (a.spaceId, a.pattern))

  def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[List[RemoteAddress]] =
    Future.successful(addresses.filter(_.spaceId == spaceId))

  def add(address: RemoteAddress)(implicit io: IOContext): Future[RemoteAddress] = addresses.put(address)
}
