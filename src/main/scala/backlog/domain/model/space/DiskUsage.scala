/*
 * Keeps bytes used per project and content type, with one record per pair in a Table keyed by the
 * pair. Writers pass a positive or negative delta to addUsage, which adds it to the stored size.
 * DiskUsageService collects the records of all a space's projects, sums them overall or for one
 * type, and turns the total into a share of the licence's storage limit.
 */
package backlog.domain.model.space

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.licence.LicenceRepository
import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.support.{ FlagQuery, IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

sealed trait DiskUsageType

object DiskUsageType {
  case object TypeFile        extends DiskUsageType
  case object TypeGit         extends DiskUsageType
  case object TypeSubversion  extends DiskUsageType
  case object TypeFileSharing extends DiskUsageType
}

/** The bytes one project uses for one kind of content. */
case class DiskUsage(projectId: ProjectId, diskUsageType: DiskUsageType, size: Long)

case class SpaceDiskUsage(storageLimit: Long, diskUsages: List[DiskUsage])

case class ProjectDiskUsage(projectId: ProjectId, diskUsages: List[DiskUsage])

@Singleton
class DiskUsageRepository @Inject() (projectRepository: ProjectRepository) {
  /**
   * Keyed on the pair, so a project has one record per type, which addUsage reads and writes back.
   */
  private[model] val usages = new Table[(ProjectId, DiskUsageType), DiskUsage](u => (u.projectId, u.diskUsageType))

  def allDiskUsagesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[DiskUsage]] =
    Future.successful(usages.filter(_.projectId == projectId))

  /** Adds delta bytes to the project's usage of the type. */
  def addUsage(projectId: ProjectId, diskUsageType: DiskUsageType, delta: Long)(implicit io: IOContext): Future[DiskUsage] = {
    // A missing record counts as 0. Starting from none, +500 gives 500 and -200 then gives 300;
    // nothing holds the size at zero.
    val current = usages.find(u => u.projectId == projectId && u.diskUsageType == diskUsageType).fold(0L)(_.size)
    usages.put(DiskUsage(projectId, diskUsageType, current + delta))
  }

  def allDiskUsagesOfProjectIds(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[DiskUsage]] =
    Future.successful(usages.filter(u => projectIds.contains(u.projectId)))

  /** The bytes the projects of the space use. */
  def spaceUsage(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    // Records of projects not found in the project repository count toward no space.
    Future.successful(usages.filter(u => projectRepository.projects.find(_.id == u.projectId).exists(_.spaceId == spaceId)).map(_.size).sum)
}

@Singleton
class DiskUsageService @Inject() (
    projectRepository: ProjectRepository,
    diskUsageRepository: DiskUsageRepository,
    licenceRepository: LicenceRepository) {

  private def usagesOfSpace(spaceId: SpaceId)(implicit io: IOContext, ec: ExecutionContext): Future[List[DiskUsage]] =
    // Takes every project of the space that the query with FlagQuery.Both returns, then their
    // usage records.
    projectRepository
      .allProjectsOfSpaceId(spaceId, FlagQuery.Both)
      .flatMap(projects => diskUsageRepository.allDiskUsagesOfProjectIds(projects.map(_.id)))

  def spaceUsage(spaceId: SpaceId)(implicit io: IOContext, ec: ExecutionContext): Future[Long] =
    usagesOfSpace(spaceId).map(_.map(_.size).sum)

  def spaceUsageOf(spaceId: SpaceId, diskUsageType: DiskUsageType)(implicit io: IOContext, ec: ExecutionContext): Future[Long] =
    usagesOfSpace(spaceId).map(_.filter(_.diskUsageType == diskUsageType).map(_.size).sum)

  /** The percentage (0 to 100) of the licence's storage limit in use. */
  def calcTotalDiskUsageRate(space: Space)(implicit io: IOContext, ec: ExecutionContext): Future[Int] =
    // A limit of 0 or less gives 0. Otherwise the percentage uses integer division and is capped
    // at 100: 250 of 1000 gives 25, and 1500 of 1000 gives 100.
    for {
      licence <- licenceRepository.findBySpaceId(space.id)
      used    <- spaceUsage(space.id)
    } yield if (licence.storageLimit <= 0) 0 else math.min(100L, used * 100 / licence.storageLimit).toInt
}
