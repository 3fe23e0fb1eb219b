package backlog.domain.model.licence

import java.time.LocalDate

import backlog.domain.model.space.SpaceId

case class LicenceTypeId(value: Int) {
  override def toString: String = value.toString
}

object LicenceTypeId {
  val FREE_LICENCE_TYPE_ID: LicenceTypeId = LicenceTypeId(1)

  val FREE_LICENCE_LIST: Seq[LicenceTypeId]    = Seq(FREE_LICENCE_TYPE_ID)
  val BASIC_LICENCE_LIST: Seq[LicenceTypeId]   = Seq(LicenceTypeId(11))
  val PREMIUM_LICENCE_LIST: Seq[LicenceTypeId] = Seq(LicenceTypeId(21))
  val MAX_LICENCE_LIST: Seq[LicenceTypeId]     = Seq(LicenceTypeId(31))

  val MAX_5_LICENCE_TYPE_ID: LicenceTypeId      = LicenceTypeId(41)
  val MAX_25_LICENCE_TYPE_ID: LicenceTypeId     = LicenceTypeId(42)
  val MAX_50_LICENCE_TYPE_ID: LicenceTypeId     = LicenceTypeId(43)
  val PLATINUM_LICENCE_TYPE_ID_2: LicenceTypeId = LicenceTypeId(44)
  val PACKAGE_LICENCE_TYPE_ID_2: LicenceTypeId  = LicenceTypeId(45)
}

/**
 * The plan of a space and what it allows.
 */
case class Licence(
    spaceId: SpaceId,
    licenceTypeId: LicenceTypeId,
    active: Option[Boolean],
    trialEnd: Option[LocalDate],
    attribute: Boolean,
    gantt: Boolean,
    storageLimit: Long,
    maxUsers: Int,
    appsIntegration: Boolean,
    wikiAttachment: Boolean = false,
    nulabAccount: Boolean = false,
    parentChildIssue: Boolean = false,
    attachmentNumLimit: Int = 100
) {
  def isPackageLicence: Boolean =
    licenceTypeId == LicenceTypeId.PACKAGE_LICENCE_TYPE_ID_2

  def isTrialExpired: Boolean = trialEnd.exists(_.isBefore(LocalDate.now()))

  def trialRemainingDays: Option[Int] =
    trialEnd.map(end => java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), end).toInt.max(0))

  /** 0 means unlimited. */
  def userLimit(): Int = maxUsers

  def nulabAppsIntegration(): Boolean = appsIntegration

  /** Whether the space's attachments of totalSize bytes fit the storage. */
  def checkAttachmentLimit(totalSize: Long): Boolean = totalSize <= storageLimit

  /** Whether `add` more bytes fit the storage beside the `current` ones. */
  def checkAddDiskUsageOf(current: Long, add: Long): Boolean = current + add <= storageLimit

  /** Whether an issue with count attachments may take one more. */
  def checkAttachmentNumLimit(count: Int): Boolean = count < attachmentNumLimit
  def inactive: Licence = copy(active = Some(false))
}

object Licence {

  /** The plan of a new space that has paid for nothing. */
  def free(spaceId: SpaceId): Licence =
    Licence(spaceId, LicenceTypeId.FREE_LICENCE_TYPE_ID, active = Some(true), trialEnd = None, attribute = false, gantt = false,
      storageLimit = 100L * 1024 * 1024, maxUsers = 10, appsIntegration = false)
}

sealed trait LicenceStatus

object LicenceStatus {
  case object Active          extends LicenceStatus
  case object Inactive        extends LicenceStatus
  case object PaymentRequired extends LicenceStatus
  case object TrialExpired    extends LicenceStatus
  case object NotFound        extends LicenceStatus
}

/**
 * The record of a bought package licence.
 */
case class PackageLicence(spaceId: SpaceId, expires: LocalDate) {
  def isExpired: Boolean = expires.isBefore(LocalDate.now())
}

object PackageLicence {
  /** No package records are kept by this service, so a package licence has none. */
  def get(licence: Licence): Option[PackageLicence] = None
}
