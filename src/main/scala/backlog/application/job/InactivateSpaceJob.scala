/*
 * Inactivates a space: reads the space id from the job parameters, then, inside one local IO
 * transaction, marks the licence and space inactive, updates the space's users from their original
 * data, and unregisters the space's application through the account API client. The steps run one
 * after another in that order.
 */
package backlog.application.job

import backlog.application.job.InactivateSpaceJob.PARAM_SPACE_ID
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{Job, JobContext}
import backlog.domain.model.licence.LicenceRepository
import backlog.domain.model.nulabaccount.NulabAccountAPIClient
import backlog.domain.model.space.{SpaceId, SpaceRepository, UserRepository}
import backlog.support.{Contexts, IOContextProvider}
import javax.inject.Inject

import scala.concurrent.Future

class InactivateSpaceJob @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    nulabAccountService: NulabAccountAPIClient,
    spaceRepository: SpaceRepository,
    licenceRepository: LicenceRepository,
    userRepository: UserRepository
) extends Job {

  override val name: String = InactivateSpaceJob.name
  import contexts.appOperations

  /**
   * Read from configuration on every call, not fixed.
   */
  override def permits: Int = configuration.job.inactivateSpaceJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    // An integer parameter, say 42, becomes SpaceId(42).
    jobContext.parameterAsInt(PARAM_SPACE_ID).map(SpaceId(_)) match {
      case Some(spaceId) =>
        ioContextProvider.futureLocalTx { implicit io =>
          for {
            // Space and licence load before any update, because the inactive copies written below
            // are built from them.
            space     <- spaceRepository.spaceOfId(spaceId)
            licence   <- licenceRepository.findBySpaceId(spaceId)
            _         <- licenceRepository.update(licence.inactive)
            _         <- userRepository.updateFromOriginalData(spaceId)
            _         <- spaceRepository.update(space.inactive)
            _         <- nulabAccountService.unregisterApplication(space)
          } yield ()
        }
    }
  }
}

object InactivateSpaceJob {
  val name               = "jp.co.nulab.backlog.job.InactivateSpaceJob"
  /**
   * Key under which the job parameters carry the space id.
   */
  val PARAM_SPACE_ID     = "spaceId"
}
