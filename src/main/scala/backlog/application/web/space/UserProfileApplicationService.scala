/*
 * Backs the screens for editing one's own profile and password. Every public method hands its
 * body, unevaluated, to withAuthorizeToEditProfile, which passes it on to
 * userPrivilegeService.hasRole. The view methods read through a read-only IO context and delegate
 * to content factories. The profile update runs as one Future chain inside
 * ioContextProvider.futureLocalTx and ends in success contents. Three kinds of failure are
 * recovered into a redisplayed form with errors. The password update validates the command, then
 * stores a BCrypt hash.
 */
package backlog
package application
package web.space

import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future

import org.mindrot.jbcrypt.BCrypt
import backlog.application.web.common.{ ErrorDto, FieldError }
import backlog.domain.model.UserContext
import backlog.domain.model.error.{ StoringUserIconException, FailStoringCauseType }
import backlog.domain.model.error.ValidationException
import backlog.domain.model.nulabaccount.NulabAccountRepository
import backlog.domain.model.space._
import backlog.support.{ Contexts, IOContextProvider }

@Singleton
class UserProfileApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    editUserProfileContentsFactory: EditUserProfileContentsFactory,
    nulabAccountRepository: NulabAccountRepository,
    userOriginalDataRepository: UserOriginalDataRepository,
    userIconService: UserIconService,
    userRepository: UserRepository,
    userSettingRepository: UserSettingRepository,
    userProfileRepository: UserProfileRepository,
    editUserProfilePasswordContentsFactory: EditUserProfilePasswordContentsFactory
) {

  import contexts.appOperations

  /**
   * Prefix of uploaded-icon URLs. A stored icon starting with it counts as an earlier upload,
   * which lets originalIcon be kept without sending a new file.
   */
  private val USER_ICON_URL = "UserIcon.action?iconId="

  /**
   * The block is a by-name argument, so the read-only context and the factory call run only where
   * hasRole evaluates it.
   */
  def viewEditUserProfile(flashMessage: Option[String])(implicit ctx: UserContext): Future[EditUserProfileContents] = withAuthorizeToEditProfile {
    implicit val io = ioContextProvider.readOnly
    editUserProfileContentsFactory.create(flashMessage)
  }

  def updateUserProfile(command: UpdateUserProfileCommand)(implicit ctx: UserContext): Future[EditUserProfileContents] = withAuthorizeToEditProfile {
    ioContextProvider.futureLocalTx { implicit io =>

      // check if command is valid
      (for {
        // A Left is turned into a failed Future carrying ValidationException. This skips every
        // later write and is caught by the first recoverWith case.
        _ <- UpdateUserProfileCommandValidator.validate(command) flatMap {
          case Right(_) => Future.successful(())
          case Left(errors) =>
            Future failed new ValidationException(errors)
        }
        optNulabAccount <- {
          // update synchronize and get nulabAccount
          ctx.user.nulabAccount match {
            // The account is written only when its flag differs from the command. For example,
            // stored true and command false gives updateSynchronize(false), and the updated
            // account flows on. Otherwise the existing Option is reused without a repository call.
            case Some(nulabAccount) if nulabAccount.synchronize != command.synchronize =>
              val modified = nulabAccount.updateSynchronize(command.synchronize)(ctx.user.id)
              nulabAccountRepository.update(modified).map { Some(_) }
            case _ =>
              Future.successful(ctx.user.nulabAccount)
          }
        }
        (avatarUrl, mailAddress, name) <- optNulabAccount match {
          // Account data wins only when the licence, the space and the account's synchronize flag
          // all allow it. The avatar is then built from the user id (id 42 gives
          // "NulabAccountIcon.action?userId=42"), and the name is cut to its first 100 characters.
          case Some(nulabAccount) if ctx.licence.nulabAccount && ctx.space.useNulabAccount && nulabAccount.synchronize =>
            Future.successful(Some("NulabAccountIcon.action?userId=" + ctx.user.id.value), nulabAccount.mailAddress.get, nulabAccount.name.map(_.slice(0, 100)).get)
          case _ =>
            // update original data
            for {
              userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
              icon <- {
                if (command.originalIcon) {
                  val iconFile = command.iconFile
                  // The upload path needs either an earlier upload or a new file larger than zero
                  // bytes. A zero-byte file with no earlier upload fails with RequiredIconFile.
                  if (userOriginalData.icon.exists(_.startsWith(USER_ICON_URL)) || iconFile.exists(_.size > 0L)) {
                    iconFile match {
                      // With no new file but an earlier upload, the stored icon URL is kept as it
                      // is.
                      case None =>
                        Future.successful(userOriginalData.icon)
                      case Some(icon) =>
                        // save icon
                        userIconService.store(icon.file, icon.filename)(ctx.user, ctx.user, io) map { _ =>
                          val id = ctx.user.id.value
                          // The current time in yyyyMMddHHmmss form is appended as t, so each
                          // upload yields a different URL string for the same iconId.
                          val updateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                          Some(USER_ICON_URL + id + "&t=" + updateTime)
                        }
                    }
                  } else {
                    Future failed new EditUserProfileException(FailEditingUserProfileCauseType.RequiredIconFile)
                  }
                } else {
                  // A default icon is accepted only if it equals "icons/" plus one of the
                  // configured names; for example, the name "a.png" permits only "icons/a.png".
                  // Anything else, including None, fails with NotFoundIcon. The recoverWith below
                  // does not match that cause, so the returned Future fails with it.
                  val rightIconPaths = ctx.configuration.defaultIconNames map { name => "icons/" + name }
                  command.defaultIconName match {
                    case Some(iconName) if rightIconPaths.contains(iconName) =>
                      Future.successful(Some(iconName))
                    case _ =>
                      Future failed new EditUserProfileException(FailEditingUserProfileCauseType.NotFoundIcon)
                  }
                }
              }
              // This is a plain value binding inside the for. The tuple takes mail and name from
              // the record the repository returns, and the icon from the step above.
              modified = userOriginalData.update(command.mailAddress, command.name, icon)(Some(ctx.user.id))
              userOriginalData <- userOriginalDataRepository.update(modified)
            } yield {
              (icon, userOriginalData.mailAddress, userOriginalData.name)
            }
        }
        _ <- {
          // update user
          val updatedUser = ctx.user.updateRelativeOriginalUserData(avatarUrl, mailAddress, name)
          userRepository.update(updatedUser)
        }
        _ <- {
          // update user setting
          val updatedUserSetting = ctx.userSetting.update(
            useCollapseComment = Some(command.useCollapseComment),
            useShortcutKey = Some(command.useShortcutKey)
          )
          userSettingRepository.update(updatedUserSetting)
        }
        profile <- {
          // update userProfile
          userProfileRepository.optUserProfileOfUser(ctx.user.id) flatMap { optUserProfile =>
            // If the user already has a profile it is updated; otherwise a new one is added. In
            // both cases empty URLs are dropped and duplicates removed, so ["a","","a","b"]
            // becomes ["a","b"].
            optUserProfile map { profile =>
              val modified = profile.update(
                command.sex,
                command.location,
                command.biography,
                command.profileUrls.filter(_.nonEmpty).distinct
              )(Some(ctx.user.id))
              userProfileRepository.update(modified)
            } getOrElse {
              val profile = UserProfile.create(
                userId = ctx.user.id,
                sex = command.sex,
                location = command.location,
                biography = command.biography,
                urls = command.profileUrls.filter(_.nonEmpty).distinct
              )(Some(ctx.user.id))
              userProfileRepository.add(profile)
            }
          }
        }
        contents <- editUserProfileContentsFactory.success(
          profile,
          ctx.messages("msg.profile.saved")
        )
      } yield contents) recoverWith {
        // Each recovery re-reads the original data so that the redisplayed form shows the icon
        // stored now, not the one that was submitted.
        case e: ValidationException =>
          for {
            userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
            contents <- editUserProfileContentsFactory.failed(
              EditUserProfileForm.toForm(command, userOriginalData.icon),
              ErrorDto(fieldErrors = FieldError.toFieldErrors(e.errors))
            )
          } yield contents
        case e: StoringUserIconException =>
          // Maps the cause of the icon storing failure to its message key. The message becomes a
          // general error rather than a field error.
          val message = e.causeType match {
            case FailStoringCauseType.UnsupportedImage => ctx.messages("err.unsupported.usericon")
            case FailStoringCauseType.InvalidImage     => ctx.messages("err.invalid.usericon")
            case FailStoringCauseType.ContentLength    => ctx.messages("err.contentLength.usericon.range")
          }
          for {
            userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
            contents <- editUserProfileContentsFactory.failed(
              EditUserProfileForm.toForm(command, userOriginalData.icon),
              ErrorDto(errors = List(message))
            )
          } yield {
            contents
          }
        // Only the RequiredIconFile cause is recovered here, reported with the zero-length
        // message. Other causes of EditUserProfileException propagate.
        case e: EditUserProfileException if e.causeType == FailEditingUserProfileCauseType.RequiredIconFile =>
          for {
            userOriginalData <- userOriginalDataRepository.userOriginalDataOfUser(ctx.user.id)
            contents <- editUserProfileContentsFactory.failed(
              EditUserProfileForm.toForm(command, userOriginalData.icon),
              ErrorDto(errors = List(ctx.messages("err.contentLength.usericon.zero")))
            )
          } yield {
            contents
          }
      }
    }
  }

  /**
   * This is the read-only counterpart for the password screen, guarded by the same role check.
   */
  def viewEditUserPassword(flashMessage: Option[String])(implicit ctx: UserContext): Future[EditUserProfilePasswordContents] = withAuthorizeToEditProfile {
    implicit val io = ioContextProvider.readOnly
    editUserProfilePasswordContentsFactory.create(flashMessage)
  }

  def updateUserPassword(command: UpdateUserPasswordCommand)(implicit ctx: UserContext): Future[EditUserProfilePasswordContents] = withAuthorizeToEditProfile {
    // Unlike the profile update, this uses ioContextProvider.get rather than futureLocalTx; the
    // success branch performs only one write.
    implicit val io = ioContextProvider.get

    val validator = new UpdateUserPasswordCommandValidator(ctx.user)
    validator.validate(command) flatMap { validationResult =>
      for {
        contents <- validationResult match {
          case Left(errors) =>
            editUserProfilePasswordContentsFactory.failed(
              EditUserProfilePasswordForm.toForm(command),
              ErrorDto(fieldErrors = FieldError.toFieldErrors(errors))
            )
          case Right(_) =>
            // A fresh salt from gensalt is generated for each change, and only the resulting hash
            // is passed to updatePassword. On a Left, nothing is written and the form is rebuilt
            // with field errors.
            userRepository.update(ctx.user.updatePassword(BCrypt.hashpw(command.newPassword, BCrypt.gensalt()))) flatMap { _ =>
              editUserProfilePasswordContentsFactory.success(
                ctx.messages("msg.profile.passwordChanged")
              )
            }
        }
      } yield contents
    }
  }

  /**
   * The execution block is forwarded unevaluated, together with the four roles Admin, Developer,
   * Reporter and Viewer. Whether and when it runs is decided by hasRole.
   */
  private def withAuthorizeToEditProfile[A](execution: => Future[A])(implicit ctx: UserContext): Future[A] = {
    userPrivilegeService.hasRole(Seq(Role.Admin, Role.Developer, Role.Reporter, Role.Viewer))(execution)
  }

}
