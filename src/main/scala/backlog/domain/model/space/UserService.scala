package backlog.domain.model.space

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.ProjectUserRepository
import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.support.{ IOContext, ImageResource }
import org.apache.commons.validator.routines.EmailValidator

import scala.concurrent.{ ExecutionContext, Future }

@Singleton
class UserService @Inject() (
    userRepository: UserRepository,
    userMailSettingRepository: UserMailSettingRepository,
    userOriginalDataRepository: UserOriginalDataRepository,
    userSettingRepository: UserSettingRepository,
    userProfileRepository: UserProfileRepository,
    projectUserRepository: ProjectUserRepository
) {

  /** Removes the user with the settings, original data, profile and project memberships. */
  def deleteUser(space: Space, user: User, licence: Licence, deletedBy: Option[UserId])(
      implicit io: IOContext,
      ec: ExecutionContext): Future[Unit] =
    for {
      _ <- userMailSettingRepository.settings.remove(_.userId == user.id)
      _ <- userOriginalDataRepository.data.remove(_.userId == user.id)
      _ <- userSettingRepository.settings.remove(_.userId == user.id)
      _ <- userProfileRepository.profiles.remove(_.userId == user.id)
      _ <- projectUserRepository.members.remove(_.user.id == user.id)
      _ <- userRepository.remove(user.id)
    } yield ()
}

@Singleton
class UserIconService @Inject() (configuration: BacklogConfiguration) {
  private val random = new scala.util.Random

  /** "icons/<name>" for one of the configured default icon names. */
  def getDefaultIconPath(): String =
    "icons/" + configuration.defaultIconNames(random.nextInt(configuration.defaultIconNames.size))

  def iconOfUser(user: User)(implicit io: IOContext, ec: ExecutionContext): Future[ImageResource] = Future {
    val path  = user.icon.getOrElse(getDefaultIconPath())
    val bytes = Resources.bytes(path)
    ImageResource(path.split('/').last, new java.io.ByteArrayInputStream(bytes), bytes.length.toLong)
  }
}

object UserValidator extends Validator[User] {
  val UserIdMaxLength = 100
  val NameMaxLength   = 255

  override def test(a: User)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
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
