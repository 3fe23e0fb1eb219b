package backlog.domain.model.job

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future
import scala.util.Try

/**
 * A kind of background work, run by the worker for each queued entry of its name.
 */
trait Job {
  def name: String

  /** How many entries of this job may run at once. */
  def permits: Int

  def execute(jobContext: JobContext): Future[Unit]
}

case class JobQueueId(value: Int) {
  override def toString: String = value.toString
}

object JobQueueId {
  val undefined: JobQueueId = JobQueueId(0)
}

case class JobContext(jobQueueId: JobQueueId, parameters: Map[String, String], blobParameters: Map[String, Array[Byte]]) {
  def parameter(key: String): Option[String] = parameters.get(key)

  def parameterAsInt(key: String): Option[Int] = parameter(key).flatMap(v => Try(v.toInt).toOption)

  def blobParameter(key: String): Option[Array[Byte]] = blobParameters.get(key)
}

sealed abstract class JobQueueStatus(val id: Int)

object JobQueueStatus {
  case object Queued          extends JobQueueStatus(0)
  case object Running         extends JobQueueStatus(1)
  case object FinishedSuccess extends JobQueueStatus(2)
  case object FinishedFailure extends JobQueueStatus(3)

  def apply(id: Int): JobQueueStatus =
    List(Queued, Running, FinishedSuccess, FinishedFailure).find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such status: $id"))
}

/** One queued run of the job of that name. */
case class JobQueue(id: JobQueueId, name: String, context: JobContext, status: JobQueueStatus, updated: ZonedDateTime)

@Singleton
class JobQueueRepository {
  private[model] val queues = new Table[JobQueueId, JobQueue](_.id)

  /** Removes the entries of that status last changed before the time. */
  def removeExpiredJobQueues(status: JobQueueStatus, before: ZonedDateTime)(implicit io: IOContext): Future[Unit] =
    queues.remove(q => q.status == status && q.updated.isBefore(before))

  def add(name: String, context: JobContext)(implicit io: IOContext): Future[JobQueue] = {
    val id = JobQueueId(queues.nextId())
    queues.put(JobQueue(id, name, context.copy(jobQueueId = id), JobQueueStatus.Queued, Now.zonedDateTime))
  }

  /** The queued entries, oldest first. */
  def allQueued()(implicit io: IOContext): Future[List[JobQueue]] =
    Future.successful(queues.filter(_.status == JobQueueStatus.Queued))

  def updateStatus(queue: JobQueue, status: JobQueueStatus)(implicit io: IOContext): Future[JobQueue] =
    queues.put(queue.copy(status = status, updated = Now.zonedDateTime))
}
