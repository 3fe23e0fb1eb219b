package backlog.domain.model.licence

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class LicenceRepository {
  private val licences = new Table[SpaceId, Licence](_.spaceId)

  def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Licence] =
    licences.one(s"No licence of space $spaceId")(_.spaceId == spaceId)

  def update(licence: Licence)(implicit io: IOContext): Future[Licence] = licences.put(licence)
}

@Singleton
class LicenceService {

  /** An issue may be added while the licence is active and its trial has not run out. */
  def canAddIssue(licence: Licence, projectId: ProjectId)(implicit io: IOContext, ec: ExecutionContext): Future[Boolean] =
    Future.successful(licence.active.contains(true) && !licence.isTrialExpired)
}

/** A sign-up of a space, confirmed with authKey until authLimit. */
case class SpaceOrder(spaceKey: String, authKey: String, authLimit: ZonedDateTime)

@Singleton
class SpaceOrderRepository {
  private val orders = new Table[String, SpaceOrder](_.spaceKey)

  def add(order: SpaceOrder)(implicit io: IOContext): Future[SpaceOrder] = orders.put(order)

  def optSpaceOrderOfSpaceKey(spaceKey: String)(implicit io: IOContext): Future[Option[SpaceOrder]] =
    Future.successful(orders.find(_.spaceKey == spaceKey))

  def remove(spaceKey: String)(implicit io: IOContext): Future[Unit] = orders.remove(_.spaceKey == spaceKey)

  /** Removes the orders past their authorisation time limit. */
  def removeByAuthLimit()(implicit io: IOContext): Future[Unit] = orders.remove(_.authLimit.isBefore(ZonedDateTime.now()))
}
