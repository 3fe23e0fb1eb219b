/*
 * Gives background jobs a UserContext that acts as the owner of the served space. Each get builds
 * it anew from the space, the owner, the licence, the owner's leader role and settings, all read
 * through one read-only IO context. get blocks its thread until these loads finish, for at most 30
 * seconds.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.api.auth.AuthenticateApplicationService
import backlog.application.api.space.SpaceApplicationService
import backlog.application.job.JobUserContextProvider
import backlog.domain.model.{ BacklogMessages, UserContext }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{ UserRepository, UserSettingRepository }
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The UserContext of the jobs: the owner of the served space, built anew on each get.
 */
@Singleton
class SpaceOwnerJobUserContextProvider @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    messages: BacklogMessages,
    signIn: SignIn,
    spaceApplicationService: SpaceApplicationService,
    authenticateApplicationService: AuthenticateApplicationService,
    userRepository: UserRepository,
    userSettingRepository: UserSettingRepository
) extends JobUserContextProvider {
  import contexts.appOperations

  override def get(): UserContext = {
    implicit val io = ioContextProvider.readOnly()
    // Await throws a TimeoutException after 30 seconds, and rethrows any failure of the loads to
    // the job.
    Await.result(for {
      space   <- signIn.space()
      // ownerId.get throws when the space has no owner; FlagQuery.Both is passed so the owner
      // lookup uses that flag query, unlike sign-in's FlagQuery.True.
      owner   <- userRepository.userOfId(space.ownerId.get, space.id, FlagQuery.Both)
      licence <- spaceApplicationService.getLicence(space.id)
      leader  <- authenticateApplicationService.hasProjectLeaderRole(owner)
      setting <- userSettingRepository.userSettingOfUserId(owner.id)
    } yield DefaultUserContext(owner, setting, configuration.source.getString("backlog.baseUrl", ""), space, licence,
      configuration, messages, leader), 30.seconds)
  }
}
