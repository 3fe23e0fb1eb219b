package backlog.domain.model.licence

import javax.inject.Singleton

import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

@Singleton
class LicenceRepository {
  private val licences = new Table[SpaceId, Licence](_.spaceId)

  def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Licence] =
    licences.one(s"No licence of space $spaceId")(_.spaceId == spaceId)

  def update(licence: Licence)(implicit io: IOContext): Future[Licence] = licences.put(licence)
}
