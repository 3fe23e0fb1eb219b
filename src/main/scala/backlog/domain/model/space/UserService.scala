/*
 * Services over users: deleting a user with everything tied to them, checking the licence's user
 * limit and login-id clashes, managing icons and validating users. UserService removes rows from
 * several repositories' tables directly. UserIconService stores uploaded icons in
 * UserIconResourceRepository and, when reading, falls back to classpath images. UserValidator
 * reports at most one error per field.
 */
package backlog.domain.model.space

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.{ FailStoringCauseType, StoringUserIconException }
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.ProjectUserRepository
import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.support.{ Contexts, IOContext, IOContextProvider, ImageResource }
import org.apache.commons.validator.routines.EmailValidator

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class UserService @Inject() (
    userRepository: UserRepository,
    userMailSettingRepository: UserMailSettingRepository,
    userOriginalDataRepository: UserOriginalDataRepository,
    userSettingRepository: UserSettingRepository,
    userProfileRepository: UserProfileRepository,
    projectUserRepository: ProjectUserRepository,
    ioContextProvider: IOContextProvider,
    contexts: Contexts
) {

  /** Removes the user with the settings, original data, profile and project memberships. */
  def deleteUser(space: Space, user: User, licence: Licence, deletedBy: Option[UserId])(
      implicit io: IOContext,
      ec: ExecutionContext): Future[Unit] =
    // Each removal waits for the one before; the user row goes last, so if an earlier step fails,
    // the later steps and the user's removal don't run.
    for {
      _ <- userMailSettingRepository.settings.remove(_.userId == user.id)
      _ <- userOriginalDataRepository.data.remove(_.userId == user.id)
      _ <- userSettingRepository.settings.remove(_.userId == user.id)
      _ <- userProfileRepository.profiles.remove(_.userId == user.id)
      _ <- projectUserRepository.members.remove(_.user.id == user.id)
      _ <- userRepository.remove(user.id)
    } yield ()

  /** A user limit of 0 means unlimited. */
  def canAddUser(implicit ctx: UserContext): Future[Boolean] =
    // Example: limit 10 with 9 users gives true, with 10 gives false; the count covers disabled
    // users and uses a read-only IO context and the app-operations execution context.
    if (ctx.licence.userLimit() == 0) Future.successful(true)
    else userRepository.countUsersOfSpace(ctx.space.id)(ioContextProvider.readOnly()).map(_ < ctx.licence.userLimit())(contexts.appOperations)

  def isDuplicateUserId(userId: String, spaceId: SpaceId)(implicit io: IOContext, ec: ExecutionContext): Future[Boolean] =
    // A missing user gives false; any other failure passes through as a failed Future.
    userRepository.userOfUserId(userId, spaceId).map(_ => true).recover { case _: NoSuchElementException => false }
}

@Singleton
class UserIconService @Inject() (configuration: BacklogConfiguration, userIconResourceRepository: UserIconResourceRepository) {
  private val random = new scala.util.Random
  /**
   * 1 MiB, 1048576 bytes; a file of exactly that size is accepted.
   */
  private val MaxIconSize = 1024 * 1024

  /** "icons/<name>" for one of the configured default icon names. */
  def getDefaultIconPath(): String =
    "icons/" + configuration.defaultIconNames(random.nextInt(configuration.defaultIconNames.size))

  /** The icon the user uploaded, while the user's icon names it, else the default icon. */
  def iconOfUser(user: User)(implicit io: IOContext, ec: ExecutionContext): Future[ImageResource] = Future {
    // A user without an icon gets a freshly drawn default path, so two calls may differ.
    val path = user.icon.getOrElse(getDefaultIconPath())
    // The stored upload is used only when the icon path starts with "UserIcon.action"; otherwise
    // the path is read from the classpath, named by its last segment, so "icons/cat.png" gives
    // "cat.png".
    val (name, bytes) = userIconResourceRepository.icons.find(_.userId == user.id).filter(_ => path.startsWith("UserIcon.action"))
      .fold(path.split('/').last -> Resources.bytes(path))(icon => icon.filename -> icon.content)
    ImageResource(name, new java.io.ByteArrayInputStream(bytes), bytes.length.toLong)
  }

  /** Stores an uploaded PNG, JPEG or GIF of up to 1 MiB as the owner's icon. */
  def store(file: java.io.File, filename: String)(owner: User, by: User, io: IOContext): Future[Unit] = {
    def fail(cause: FailStoringCauseType) = Future.failed(StoringUserIconException(cause))
    // Tests in order: extension, case-insensitive, at the end of the name; size between 1 byte and
    // 1 MiB; then decoding, which fails when ImageIO throws or, having no reader for the format,
    // returns null.
    if (!filename.toLowerCase.matches(".*\\.(png|jpe?g|gif)")) fail(FailStoringCauseType.UnsupportedImage)
    else if (file.length == 0 || file.length > MaxIconSize) fail(FailStoringCauseType.ContentLength)
    else if (scala.util.Try(javax.imageio.ImageIO.read(file)).toOption.forall(_ == null)) fail(FailStoringCauseType.InvalidImage)
    else {
      // The whole file is read into memory and keyed by the owner's id; the put's Future is not
      // awaited, and success is reported at once.
      userIconResourceRepository.icons.put(UserIconResource(owner.id, filename, java.nio.file.Files.readAllBytes(file.toPath)))(io)
      Future.successful(())
    }
  }
}

object UserValidator extends Validator[User] {
  val UserIdMaxLength = 100
  val NameMaxLength   = 255

  override def test(a: User)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    // All three checks run, so one result can hold up to three errors.
    Future.successful(
      List(
        if (a.userId.isEmpty) Some(ValidationError("userId", "err.required.userId"))
        else if (!a.userId.matches("[a-zA-Z0-9_.@-]{1," + UserIdMaxLength + "}"))
          Some(ValidationError("userId", "err.expression.userId"))
        else None,
        if (a.name.trim.isEmpty) Some(ValidationError("name", "err.required.name"))
        else if (a.name.length > NameMaxLength) Some(ValidationError("name", "err.stringlength.name", Seq(1, NameMaxLength)))
        else None,
        if (a.mailAddress.isEmpty) Some(ValidationError("mailAddress", "err.required.mailAddress"))
        else if (!EmailValidator.getInstance().isValid(a.mailAddress)) Some(ValidationError("mailAddress", "err.invalid.email"))
        else None
      ).flatten
    )
}
