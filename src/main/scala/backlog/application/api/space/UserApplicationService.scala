/*
 * Runs user operations for the caller's space: single and bulk lookups, icon loading, creation,
 * update, deletion and profile reads. Each public method wraps its work in a userPrivilegeService
 * guard, then runs repository calls under an IO context, readOnly for reads and futureLocalTx for
 * writes. Creation checks the licence user limit and user-id uniqueness, hashes the password with
 * BCrypt and validates, then adds the mail settings, original data and user settings for the saved
 * user. Updates keep the space owner an admin and copy a changed name or mail address into the
 * user's original-data record.
 */
package backlog.application.api.space

import backlog.application.UserPrivilegeService
import backlog.domain.model.UserContext
import backlog.domain.model.error.{UnauthorizedOperationException, ValidationException}
import backlog.domain.model.mail.MailService
import backlog.domain.model.space._
import backlog.support.{Contexts, FlagQuery, IOContextProvider, ImageResource}
import javax.inject.{Inject, Singleton}
import org.mindrot.jbcrypt.BCrypt
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

@Singleton
class UserApplicationService @Inject()(contexts: Contexts,
                                       ioContextProvider: IOContextProvider,
                                       userPrivilegeService: UserPrivilegeService,
                                       userService: UserService,
                                       userIconService: UserIconService,
                                       userRepository: UserRepository,
                                       userProfileRepository: UserProfileRepository,
                                       userMailSettingsRepository: UserMailSettingRepository,
                                       userOriginalDataRepository: UserOriginalDataRepository,
                                       mailService: MailService,
                                       userSettingRepository: UserSettingRepository) extends LazyLogging {
  import contexts._

  def userOfId(userId: UserId, enabled: Option[Boolean])(implicit ctx: UserContext): Future[User] = {
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly
      userRepository.userOfId(userId, ctx.space.id, FlagQuery(enabled))
    }
  }

  def icon(userId: UserId)(implicit ctx: UserContext): Future[ImageResource] = {
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly
      for {
        // FlagQuery.Both is passed regardless of the caller, so the user is looked up whatever its
        // flag state before its icon is resolved.
        user <- userRepository.userOfId(userId, ctx.space.id, FlagQuery.Both)
        resource <- userIconService.iconOfUser(user)
      } yield resource
    }
  }

  def allUsers(enabled: Option[Boolean])(implicit ctx: UserContext): Future[List[User]] = {
    userPrivilegeService.hasRole(Seq(Role.Admin), projectLeader = true) {
      implicit val io = ioContextProvider.readOnly
      userRepository.allUsers(ctx.space.id, FlagQuery(enabled))
    }
  }

  def relatedUsers()(implicit ctx: UserContext): Future[List[User]] = {
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      userRepository.relatedUsers(ctx.user.id)
    }
  }

  def addUser(command: AddUserCommand, sendMail: Boolean = false)(implicit ctx: UserContext): Future[User] = {
    userPrivilegeService.hasRole(Seq(Role.Admin), projectLeader = true) {
      ioContextProvider.futureLocalTx { implicit io =>
        // only an admin may create another admin
        if (command.role == Role.Admin && ctx.user.role != Role.Admin) {
          // Rejected before any repository call, so a non-admin gets no partial writes.
          Future.failed(new UnauthorizedOperationException(""))
        } else {
          val result = for {
            // Steps run in order and the first failed Future stops the rest: the limit check, then
            // the duplicate-id check, then the insert.
            _ <- canAddUser()
            _ <- testDuplicateUserId(command.userId, ctx.space.id)
            user <- {
              val newUser = ctx.space.addUser(
                userId = command.userId,
                password = BCrypt.hashpw(command.password, BCrypt.gensalt()),
                name = command.name,
                mailAddress = command.mailAddress,
                roleType = command.role,
                icon = Some(userIconService.getDefaultIconPath),
                createdUser = Some(ctx.user.id)
              )
              // A Left from validation becomes a ValidationException, so an invalid user is never
              // handed to userRepository.add.
              UserValidator.validate(newUser).flatMap {
                case Right(a) =>
                  userRepository.add(a)
                case Left(errors) =>
                  Future.failed[User](new ValidationException(errors))
              }
            }
            // Uses the id of the user returned by the repository, so the settings attach to the
            // stored row.
            _ <- userMailSettingsRepository.add(UserMailSetting.defaultSettings(user.id, Some(ctx.user.id)))
            _ <- userOriginalDataRepository.add(UserOriginalData.fromUser(user, Some(ctx.user.id)))
            _ <- userSettingRepository.add(UserSetting.defaultSettings(user.id, Some(ctx.user.id)))
          } yield user

          // The mail is fired only once the whole chain succeeds and is not awaited, so a mail
          // failure does not change the returned Future; it gets the plain password from the
          // command, not the hash.
          result.foreach { user =>
            if (sendMail) {
              mailService.sendAddUserMail(user, command.password)
            }
          }

          // The original chain is returned, not the foreach, so callers see the user or the first
          // failure.
          result
        }
      }
    }
  }

  def updateUser(userId: UserId, command: UpdateUserCommand)(implicit ctx: UserContext): Future[User] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        userRepository.userOfId(userId, ctx.space.id, FlagQuery.True).flatMap { user =>
          if (user.nulabAccount.exists(_.synchronize)) {
            if (command.name.isDefined) {
              // An exception thrown inside the flatMap function turns the returned Future into a
              // failure rather than escaping the method.
              throw new IllegalArgumentException("Do not change name. Because this user is using Nulab Account.")
            }

            if (command.mailAddress.isDefined) {
              throw new IllegalArgumentException("Do not change mailAddress. Because this user is using Nulab Account.")
            }
          }

          // the space owner always stays an admin
          val role = if (ctx.space.ownerId.contains(user.id)) {
            // Even if command.role asks for a lower role, an owner's role is rewritten to Admin
            // before the update.
            Some(Role.Admin)
          } else {
            command.role
          }

          role.map { r =>
            user.canUpdateRole(r, ctx.licence.nulabAppsIntegration())
            r
          }

          // lang = None is passed here, so this method never sets a language.
          val updated = user.update(
            password = command.password.map(BCrypt.hashpw(_, BCrypt.gensalt())),
            name = command.name,
            mailAddress = command.mailAddress,
            roleType = role,
            lang = None,
            updatedUser = Some(ctx.user.id)
          )

          UserValidator.validate(updated).flatMap {
            case Right(a) =>
              userRepository.update(a)
            case Left(errors) =>
              Future.failed[User](new ValidationException(errors))
          }
        }.flatMap { user =>
          // Original data is synced only for users without synchronised Nulab accounts and only
          // when name or mail was in the command, e.g. a password-only change skips the extra read
          // and write.
          if (user.nulabAccount.exists(_.synchronize) == false &&
              (command.name.isDefined || command.mailAddress.isDefined)) {
            userOriginalDataRepository.userOriginalDataOfUser(user.id).flatMap { originalData =>
              val modifiedOriginalData = originalData.update(
                mailAddress = user.mailAddress,
                name = user.name,
                updatedUser = Some(ctx.user.id))
              userOriginalDataRepository.update(modifiedOriginalData)
            }.map(_ => user)
          } else {
            Future.successful(user)
          }
        }
      }
    }
  }

  def deleteUser(userId: UserId)(implicit ctx: UserContext): Future[Unit] = {
    userPrivilegeService.hasRole(Seq(Role.Admin)) {
      ioContextProvider.futureLocalTx { implicit io =>
        userRepository.userOfId(userId, ctx.space.id, FlagQuery.True).flatMap { user =>
          // Removal itself is delegated; this method only resolves the user within the caller's
          // space and applies the admin guard and transaction.
          userService.deleteUser(ctx.space, user, ctx.licence, Some(ctx.user.id))
        }
      }
    }
  }

  def profileOfUser(userId: UserId)(implicit ctx: UserContext): Future[UserProfile] = {
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly
      userProfileRepository.userProfileOfUser(userId)
    }
  }

  // a user limit of 0 means unlimited
  private def canAddUser()(implicit ctx: UserContext, io: backlog.support.IOContext): Future[Unit] = {
    if (ctx.licence.userLimit() == 0) {
      Future.successful(())
    } else {
      userRepository.countUsersOfSpace(ctx.space.id).flatMap {
        // Example: with a limit of 10, a count of 9 lets the add proceed, while a count of 10
        // fails with "Space user limit".
        case num if num < ctx.licence.userLimit() =>
          Future.successful(())
        case num =>
          Future.failed(new IllegalStateException("Space user limit"))
      }
    }
  }

  private def testDuplicateUserId(userId: String,
                                  spaceId: SpaceId)(implicit ctx: UserContext, io: backlog.support.IOContext): Future[Unit] =
    // A successful lookup means the id is taken and turns into a failure; only
    // NoSuchElementException from a missing user is recovered to success, so the
    // IllegalArgumentException and any other lookup error still propagate.
    userRepository
      .userOfUserId(userId, spaceId)
      .flatMap { _ =>
        Future.failed(new IllegalArgumentException(s"${userId} already exists.(spaceId: ${spaceId})"))
      }
      .recover {
        case _: NoSuchElementException => ()
      }
}
