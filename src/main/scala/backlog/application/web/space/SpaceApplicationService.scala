/*
 * Serves a space's settings: the logo, admin-only edit views, the space notification and the
 * licence status. The admin operations run inside userPrivilegeService.hasRole(List(Role.Admin)).
 * Reads use a read-only IO context. The notification update runs in a futureLocalTx transaction
 * and either updates the existing record or adds a new one. licenceStatusOfSpace takes an explicit
 * space id and does not need a user context.
 */
package backlog.application.web.space

import java.io.InputStream

import javax.inject.{ Inject, Singleton }
import backlog.application.UserPrivilegeService
import backlog.domain.model.{ UserContext, SpaceContext }
import backlog.domain.model.licence.{ LicenceRepository, LicenceStatus, PackageLicence }
import backlog.domain.model.space.{ Role, SpaceId, SpaceLogoRepository, SpaceNotification, SpaceNotificationRepository }
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Future

@Singleton
class SpaceApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    editSpaceContentsFactory: EditSpaceContentsFactory,
    spaceLogoRepository: SpaceLogoRepository,
    licenceRepository: LicenceRepository,
    spaceNotificationRepository: SpaceNotificationRepository,
    changeSpaceNotificationContentsFactory: ChangeSpaceNotificationContentsFactory
) {
  import contexts.appOperations

  def spaceLogoFile()(implicit ctx: SpaceContext): Future[(String, InputStream, Long)] = {
    spaceLogoRepository.logoOfSpace(ctx.space)
  }

  def viewEditSpace()(implicit ctx: UserContext): Future[EditSpaceContents] =
    userPrivilegeService.hasRole(List(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly
      editSpaceContentsFactory.create
    }

  def viewChangeSpaceNotification()(implicit ctx: UserContext): Future[ChangeSpaceNotificationContents] =
    userPrivilegeService.hasRole(List(Role.Admin)) {
      implicit val io = ioContextProvider.readOnly
      changeSpaceNotificationContentsFactory.create
    }

  def updateSpaceNotification(content: String)(implicit ctx: UserContext): Future[SpaceNotification] =
    userPrivilegeService.hasRole(List(Role.Admin)) {
      // The lookup and the write share one transaction, so the update-or-add happens under a
      // single io context.
      ioContextProvider.futureLocalTx { implicit io =>
        // update or add
        spaceNotificationRepository
          .spaceNotificationOfSpaceId(ctx.space.id)
          .flatMap { n =>
            spaceNotificationRepository.update(n.updateContent(content)(ctx.user.id))
          }
          .recoverWith {
            // A NoSuchElementException from either the lookup or the update leads to adding a new
            // notification; any other failure leaves the Future failed.
            case _: NoSuchElementException =>
              spaceNotificationRepository.add(ctx.space.addSpaceNotification(content)(ctx.user.id))
          }
      }
    }

  def licenceStatusOfSpace(spaceId: SpaceId): Future[LicenceStatus] = {
    implicit val io = ioContextProvider.readOnly
    licenceRepository
      .findBySpaceId(spaceId)
      .map { licence =>
        // An absent active flag counts as false. Inactive is decided before any package or trial
        // check.
        if (!licence.active.getOrElse(false)) {
          LicenceStatus.Inactive
        } else {
          if (licence.isPackageLicence) {
            // For a package licence, PackageLicence.get returning None gives NotFound; otherwise
            // expiry gives PaymentRequired.
            PackageLicence.get(licence) match {
              case Some(packageLicence) =>
                if (packageLicence.isExpired) {
                  LicenceStatus.PaymentRequired
                } else {
                  LicenceStatus.Active
                }
              case None =>
                LicenceStatus.NotFound
            }
          } else {
            // A non-package licence is Active unless its trial has expired.
            if (licence.isTrialExpired) {
              LicenceStatus.TrialExpired
            } else {
              LicenceStatus.Active
            }
          }
        }
      }
      .recover {
        // Any failure, including a missing licence, becomes NotFound, so the returned Future does
        // not fail here.
        case _ => LicenceStatus.NotFound
      }
  }
}
