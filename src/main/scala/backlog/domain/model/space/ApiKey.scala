/*
 * Makes API keys and keeps them in memory by id. An id is 64 characters drawn with SecureRandom, a
 * key's memo may not exceed 255 characters, and the repository reads, adds and removes keys
 * through a Table keyed on the id.
 */
package backlog.domain.model.space

import java.security.SecureRandom
import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

case class ApiKeyId(value: String) {
  override def toString: String = value
}

object ApiKeyId {
  private val generator = new SecureRandom()
  /**
   * 26 + 26 + 10 = 62 symbols.
   */
  private val chars  = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')

  /**
   * Each of the 64 characters is an independent uniform draw from the 62 symbols, about 381 bits
   * in all.
   */
  def random(): ApiKeyId = ApiKeyId(Seq.fill(64)(chars(generator.nextInt(chars.size))).mkString)
}

case class ApiKey(apiKey: ApiKeyId, userId: UserId, kind: Int, memo: String, created: ZonedDateTime)

object ApiKey {
  def create(apiKey: ApiKeyId, userId: UserId, kind: Int, memo: String): ApiKey =
    // The creation time is taken from the system clock in the default zone.
    ApiKey(apiKey, userId, kind, memo, ZonedDateTime.now())
}

object ApiKeyValidator extends Validator[ApiKey] {
  val MemoMaxLength = 255

  override def test(a: ApiKey)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    Future.successful(
      if (a.memo.length > MemoMaxLength) List(ValidationError("memo", "err.stringlength.memo", Seq(0, MemoMaxLength))) else Nil
    )
}

@Singleton
class ApiKeyRepository {
  private val keys = new Table[ApiKeyId, ApiKey](_.apiKey)

  def apiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[ApiKey] =
    keys.one("No such api key")(_.apiKey == apiKeyId)

  def optApiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Option[ApiKey]] =
    // Unlike apiKeyOfId, a missing key yields None here instead of a failure.
    Future.successful(keys.find(_.apiKey == apiKeyId))

  def allApiKeysOfUser(userId: UserId)(implicit io: IOContext): Future[List[ApiKey]] =
    Future.successful(keys.filter(_.userId == userId))

  def add(apiKey: ApiKey)(implicit io: IOContext): Future[ApiKey] = keys.put(apiKey)

  def remove(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Unit] = keys.remove(_.apiKey == apiKeyId)
}
