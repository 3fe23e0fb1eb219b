package backlog.domain.model.information

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.space.{ Language, User }
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/** A notice of the service, under a key such as "notice.dashboard", in one language. */
case class Information(id: Int, key: String, lang: Language, content: String, created: ZonedDateTime, updated: ZonedDateTime) {

  /** Created between the user's sign-up and now. */
  def isCreatedRangeBetween(user: User): Boolean = !created.isBefore(user.created) && !created.isAfter(ZonedDateTime.now())
}

@Singleton
class InformationRepository {
  private val informations = new Table[Int, Information](_.id)

  /** The newest notice of the key and language updated after updatedAfter. */
  def optLatestInformation(key: String, lang: Language, updatedAfter: ZonedDateTime)(implicit io: IOContext): Future[Option[Information]] =
    Future.successful(informations.filter(i => i.key == key && i.lang == lang && i.updated.isAfter(updatedAfter)).sortBy(_.updated.toInstant).lastOption)
}
