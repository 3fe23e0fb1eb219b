/*
 * Serves space-level lookups and admin updates by pairing repositories with IO contexts: read-only
 * contexts for lookups, and the writable context from ioContextProvider.get() for changes.
 * Notification and settings work runs inside userPrivilegeService.hasRole, and the writes there
 * require Role.Admin. Future callbacks run on contexts.appOperations. licenceStatusOfSpace turns a
 * stored Licence into a LicenceStatus and never fails.
 */
package backlog
package application.api.space

import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationException
import backlog.domain.model.licence._
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.space._
import backlog.support.{ Contexts, IOContext, IOContextProvider }

import scala.concurrent.Future

@Singleton
class SpaceApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    spaceRepository: SpaceRepository,
    spaceLogoRepository: SpaceLogoRepository,
    spaceNotificationRepository: SpaceNotificationRepository,
    projectRepository: ProjectRepository,
    diskUsageRepository: DiskUsageRepository,
    licenceRepository: LicenceRepository
) {

  /**
   * Needs no UserContext, so it can resolve a space by key before any user is known.
   */
  def spaceOfKey(spaceKey: String): Future[Space] = {
    implicit val io = ioContextProvider.readOnly()

    spaceRepository.spaceOfKey(spaceKey)
  }

  /**
   * Passes the caller's space straight to the logo repository and returns its tuple unchanged,
   * with no role check or IO context here.
   */
  def spaceLogo()(implicit ctx: UserContext): Future[(String, InputStream, Long)] = {
    spaceLogoRepository.logoOfSpace(ctx.space)
  }

  /**
   * Example: an active licence that is not a package licence and whose trial has not expired gives
   * Active. An active package licence whose package record has expired gives PaymentRequired.
   */
  def licenceStatusOfSpace(spaceId: SpaceId): Future[LicenceStatus] = {
    implicit val io: IOContext = ioContextProvider.readOnly()

    licenceRepository.findBySpaceId(spaceId).map { licence =>
      import LicenceStatus._

      // A missing active flag counts as inactive, and inactivity is checked before any expiry.
      if (!licence.active.getOrElse(false)) {
        Inactive
      } else {
        if (licence.isPackageLicence) {
          PackageLicence.get(licence) match {
            case Some(packageLicence) =>
              if (packageLicence.isExpired) PaymentRequired else Active
            // A package licence with no package record reports NotFound instead of Active.
            case None => NotFound
          }
        } else {
          if (licence.isTrialExpired)
            TrialExpired
          else
            Active
        }
      }
    }(contexts.appOperations).recover {
      // Any failure, including a failed licence lookup, becomes NotFound, so this future never
      // fails.
      case _ => LicenceStatus.NotFound
    }(contexts.appOperations)

  }

  /**
   * Unlike licenceStatusOfSpace, nothing is recovered here, so a failed lookup reaches the caller.
   */
  def getLicence(spaceId: SpaceId): Future[Licence] = {
    implicit val io: IOContext = ioContextProvider.readOnly()

    licenceRepository.findBySpaceId(spaceId)
  }

  def spaceNotification()(implicit ctx: UserContext): Future[SpaceNotification] = {
    // すべてのメンバーが参照可能
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly()

      spaceNotificationRepository.spaceNotificationOfSpaceId(ctx.space.id)
    }
  }

  /**
   * The existing notification is rewritten through updateContent, which records the acting user's
   * id with the new content.
   */
  def updateSpaceNotification(command: UpdateSpaceNotificationCommand)(implicit ctx: UserContext): Future[SpaceNotification] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.get()

      spaceNotificationRepository.spaceNotificationOfSpaceId(ctx.space.id).flatMap {n =>
        spaceNotificationRepository.update(n.updateContent(command.content, ctx.user.id))
      }(contexts.appOperations).recoverWith {
        // If the space has no notification yet, one is created from the command; any other failure
        // propagates.
        case e: NoSuchElementException =>
          spaceNotificationRepository.add(ctx.space.addSpaceNotification(command.content, ctx.user.id))
      }(contexts.appOperations)
    }
  }

  def updateSpaceSettings(command: UpdateSpaceSettingsCommand)(implicit ctx: UserContext): Future[Space] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      implicit val io = ioContextProvider.get()

      // 所有者の変更は現在の所有者のみ可能
      val newOwnerId = if (ctx.space.ownerId.contains(ctx.user.id)) {
        command.ownerId
      } else {
        None
      }
      // Builds a candidate Space from the context's space, and it stays in memory only until the
      // validator accepts it.
      val modified = ctx.space.updateSettings(
        command.name, newOwnerId, command.img, command.useNulabAccount, command.textFormattingRule)

      // Nothing is saved unless validation passes; errors fail the future with a
      // ValidationException.
      SpaceValidator.validate(modified)(io, contexts.appOperations).flatMap {
        // The repository's updated Space becomes the method's result.
        case Right(_)     => spaceRepository.update(modified)
        case Left(errors) => Future.failed(new ValidationException(errors))
      }(contexts.appOperations)
    }
  }

}
