/*
 * Builds the initial tracking payload for a logged-in user: a distinct ID string, a user profile
 * with space statistics and mail settings, and space-level super properties with licence, service
 * type and login space keys. getInitProperty is the entry point; the other methods are its helpers
 * and combine repository and disk-usage lookups. Each helper chains its lookups in a
 * for-comprehension over Future, so each query starts only after the previous one completes.
 */
package backlog.application.web.tracking

import javax.inject.{Inject, Singleton}

import backlog.application.UserPrivilegeService
import backlog.domain.model.licence.LicenceRepository
import backlog.domain.model.space.{
  DiskUsageService,
  DiskUsageType,
  ServiceTypeId,
  ServiceTypeRepository,
  Space,
  User,
  UserMailSettingRepository,
  UserRepository
}
import backlog.domain.model.{UserContext, customfield, issue, project}
import backlog.support.{Contexts, FlagQuery, IOContext, IOContextProvider}

import scala.concurrent.Future

@Singleton
class TrackingApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    diskUsageService: DiskUsageService,
    userRepository: UserRepository,
    issueRepository: issue.IssueRepository,
    projectRepository: project.ProjectRepository,
    customFieldRepository: customfield.definition.CustomFieldRepository,
    userMailSettingRepository: UserMailSettingRepository,
    licenceRepository: LicenceRepository,
    serviceTypeRepository: ServiceTypeRepository
) {
  import contexts.appOperations

  def getInitProperty(loginSpaceKeys: Option[Array[String]], environment: String)(
      implicit ctx: UserContext): Future[InitProperty] = {
    implicit val space: Space = ctx.space
    implicit val user: User   = ctx.user
    val distinctId            = getDistinctId(space, user, environment)
    // This read-only IO context is picked up implicitly by getUserProfile and
    // getSpaceSuperProperty, so every lookup behind this call shares it.
    implicit val io           = ioContextProvider.readOnly
    // The profile lookups finish before the super-property lookups start, and a failure in either
    // fails the whole Future.
    for {
      userProfile        <- getUserProfile(space, user, environment)
      spaceSuperProperty <- getSpaceSuperProperty(space, loginSpaceKeys)
    } yield InitProperty(distinctId, userProfile, spaceSuperProperty)
  }

  /**
    * 環境・スペースID・ユーザIDからユーザを識別するための値を返します。
    */
  protected[tracking] def getDistinctId(space: Space, user: User, environment: String): String =
    // For example, environment "prod", space id 3 and user id 7 give "prod-3-7".
    s"$environment-${space.id.value}-${user.id.value}"

  protected[tracking] def getSpaceStats(space: Space)(implicit io: IOContext): Future[SpaceStats] =
    for {
      totalUsage       <- diskUsageService.spaceUsage(space.id)
      gitUsage         <- diskUsageService.spaceUsageOf(space.id, DiskUsageType.TypeGit)
      subversionUsage  <- diskUsageService.spaceUsageOf(space.id, DiskUsageType.TypeSubversion)
      fileSharingUsage <- diskUsageService.spaceUsageOf(space.id, DiskUsageType.TypeFileSharing)
      // Users are counted with FlagQuery.True but projects with FlagQuery.Both, so the two counts
      // filter differently; only the sizes of these collections are kept.
      users            <- userRepository.allUserIds(space.id, FlagQuery.True)
      projects         <- projectRepository.allProjectsOfSpaceId(space.id, FlagQuery.Both)
      issuesCount      <- issueRepository.countIssuesOfSpace(space.id)
      attributesCount  <- customFieldRepository.countAttributeOfSpace(space.id)
    } yield {
      // The arguments follow the positional order SpaceStats expects, with file-sharing usage
      // before git and subversion, unlike the order of the lookups above.
      SpaceStats(
        totalUsage,
        fileSharingUsage,
        gitUsage,
        subversionUsage,
        users.size,
        projects.size,
        issuesCount,
        attributesCount
      )
    }

  protected[tracking] def getUserProfile(space: Space, user: User, environment: String)(
      implicit io: IOContext): Future[UserTracking] =
    for {
      spaceStats      <- getSpaceStats(space)
      userMailSetting <- userMailSettingRepository.userMailSettingOfUserId(user.id)
    } yield UserTracking(space, user, userMailSetting, spaceStats, environment)

  protected[tracking] def getSpaceSuperProperty(space: Space, loginSpaceKeys: Option[Array[String]])(
      implicit io: IOContext): Future[SpaceSuperProperty] =
    for {
      licence <- licenceRepository.findBySpaceId(space.id)
      // A space without a serviceTypeId yields None without querying the service type repository.
      serviceType <- space.serviceTypeId
        .map(serviceTypeId => serviceTypeRepository.findById(ServiceTypeId(serviceTypeId)))
        .getOrElse(Future(None))
    } yield SpaceSuperProperty(space, licence, serviceType, loginSpaceKeys)
}
