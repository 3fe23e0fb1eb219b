package backlog.stubs

// Stand-in for the outside billing side, which has a space inactivated when its plan is not paid:
// each file put into the folder of the setting billing.inbox holds a space key; the file is taken
// away and the inactivation job of that space is queued.

import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Paths }
import javax.inject.{ Inject, Singleton }

import backlog.application.job.InactivateSpaceJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ JobContext, JobQueueId, JobService }
import backlog.domain.model.space.SpaceRepository
import backlog.support.IOContextProvider
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{ Failure, Success, Try }

@Singleton
class FolderBillingInbox @Inject() (
    configuration: BacklogConfiguration,
    ioContextProvider: IOContextProvider,
    spaceRepository: SpaceRepository,
    jobService: JobService
) extends LazyLogging {

  private val inbox = Paths.get(configuration.source.getString("billing.inbox", "target/billing-inbox"))

  def start(): Unit =
    FolderPolling.start(inbox, "billing-inbox", configuration.source.getInt("job.pollMillis", 500).toLong) { file =>
      val spaceKey = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim
      Files.delete(file)
      Try(Await.result(spaceRepository.spaceOfKey(spaceKey)(ioContextProvider.readOnly()), 10.seconds)) match {
        case Success(space) =>
          jobService.queueJob(InactivateSpaceJob.name,
            JobContext(JobQueueId.undefined, Map(InactivateSpaceJob.PARAM_SPACE_ID -> space.id.toString), Map.empty))
        case Failure(e) => logger.warn(s"No space to inactivate: $spaceKey", e)
      }
    }
}
