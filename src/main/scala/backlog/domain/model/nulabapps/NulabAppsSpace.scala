package backlog.domain.model.nulabapps

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.space.{ SpaceId, SpaceRepository }
import backlog.support.IOContext

import scala.concurrent.Future

/** A space's registration at the external account service: the organisation of that key. */
case class NulabAppsSpace(spaceId: SpaceId, spaceKey: String, name: String) {
  def rename(name: String): NulabAppsSpace = copy(name = name)
}

/** The registration lives in the row of its space. */
@Singleton
class NulabAppsSpaceRepository @Inject() (spaceRepository: SpaceRepository) {
  def update(space: NulabAppsSpace)(implicit io: IOContext): Future[NulabAppsSpace] =
    spaceRepository.spaces.find(_.id == space.spaceId).fold(Future.failed[NulabAppsSpace](new NoSuchElementException(s"No such space: ${ space.spaceId }"))) {
      s => spaceRepository.spaces.put(s.copy(nulabAppsSpace = Some(space))); Future.successful(space)
    }
}
