/*
 * Per-user data apart from User itself: mail settings, original name/mail/icon, UI settings,
 * profile and uploaded icons. Each repository keeps a Table keyed by UserId, one row per user.
 * Several tables are private[model] because UserService.deleteUser and UserRepository reach into
 * them directly. Lookups named ...OfUser or ...OfUserId fail when no row exists, except
 * userProfileOfUser, which falls back to an empty profile.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/**
 * Flags for the mail a user receives; each field is a plain on/off switch.
 */
case class UserMailSetting(userId: UserId, mail: Boolean, myReport: Boolean, excludeMailTypeInSubject: Boolean,
                           announcement: Boolean, forceUtf8: Boolean)

object UserMailSetting {
  def defaultSettings(userId: UserId, createdUser: Option[UserId] = None): UserMailSetting =
    // Defaults: mail and announcements on; myReport, subject-type exclusion and forced UTF-8 off.
    UserMailSetting(userId, mail = true, myReport = false, excludeMailTypeInSubject = false, announcement = true, forceUtf8 = false)
}

@Singleton
class UserMailSettingRepository {
  private[model] val settings = new Table[UserId, UserMailSetting](_.userId)

  /**
   * add and update both put; the userId key decides the row.
   */
  def add(setting: UserMailSetting)(implicit io: IOContext): Future[UserMailSetting] = settings.put(setting)

  def userMailSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserMailSetting] =
    // Fails with the given message when the user has no setting.
    settings.one(s"No mail setting of user $userId")(_.userId == userId)

  def update(setting: UserMailSetting)(implicit io: IOContext): Future[UserMailSetting] = settings.put(setting)
}

/** The user's own name, mail and icon, kept apart from values synced from a linked account. */
case class UserOriginalData(userId: UserId, name: String, mailAddress: String, icon: Option[String],
                            updatedUser: Option[UserId], updated: ZonedDateTime) {
  /**
   * Sets mail and name, records who changed them and when; the icon stays.
   */
  def update(mailAddress: String, name: String, updatedUser: Option[UserId]): UserOriginalData =
    copy(mailAddress = mailAddress, name = name, updatedUser = updatedUser, updated = ZonedDateTime.now())

  /**
   * Curried form: the second list supplies who changed it, and the icon is set after the shared
   * update.
   */
  def update(mailAddress: String, name: String, icon: Option[String])(updatedUser: Option[UserId]): UserOriginalData =
    update(mailAddress, name, updatedUser).copy(icon = icon)
}

object UserOriginalData {
  def fromUser(user: User, createdUser: Option[UserId]): UserOriginalData =
    // The copy starts from the user's current name, mail and icon, with createdUser standing as
    // its first updater.
    UserOriginalData(user.id, user.name, user.mailAddress, user.icon, createdUser, ZonedDateTime.now())
}

@Singleton
class UserOriginalDataRepository {
  /**
   * Read by UserRepository.updateFromOriginalData to restore a user's own values.
   */
  private[model] val data = new Table[UserId, UserOriginalData](_.userId)

  def add(original: UserOriginalData)(implicit io: IOContext): Future[UserOriginalData] = data.put(original)

  def userOriginalDataOfUser(userId: UserId)(implicit io: IOContext): Future[UserOriginalData] =
    data.one(s"No original data of user $userId")(_.userId == userId)

  def update(original: UserOriginalData)(implicit io: IOContext): Future[UserOriginalData] = data.put(original)
}

/** lastUpdatedDisabledTypes: comma-separated codes (0 to 5) of the update kinds a project home hides. */
case class UserSetting(userId: UserId, useShortcutKey: Option[Boolean], useCollapseComment: Option[Boolean],
                       lastUpdatedDisabledTypes: Option[String], lastUpdatedNum: Option[Int], privateAddressKey: String) {
  /** A None argument leaves its flag unchanged. */
  def update(useCollapseComment: Option[Boolean] = None, useShortcutKey: Option[Boolean] = None): UserSetting =
    // None keeps the old flag, so a flag once set can't return to None here.
    copy(useCollapseComment = useCollapseComment.orElse(this.useCollapseComment), useShortcutKey = useShortcutKey.orElse(this.useShortcutKey))
}

object UserSetting {
  def defaultSettings(userId: UserId, createdUser: Option[UserId] = None): UserSetting =
    // privateAddressKey is a random UUID with its four hyphens removed, 32 hex characters; all
    // other fields start as None.
    UserSetting(userId, None, None, None, None, java.util.UUID.randomUUID().toString.replace("-", ""))
}

@Singleton
class UserSettingRepository {
  private[model] val settings = new Table[UserId, UserSetting](_.userId)

  def add(setting: UserSetting)(implicit io: IOContext): Future[UserSetting] = settings.put(setting)

  def userSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserSetting] =
    settings.one(s"No setting of user $userId")(_.userId == userId)

  def update(setting: UserSetting)(implicit io: IOContext): Future[UserSetting] = settings.put(setting)
}

case class UserProfile(userId: UserId, sex: Option[Boolean], location: Option[String], biography: Option[String], urlList: List[String]) {
  /**
   * Unlike UserSetting.update, every field is replaced: a None clears the old value and the URL
   * list is swapped whole.
   */
  def update(sex: Option[Boolean], location: Option[String], biography: Option[String], urls: List[String])(by: Option[UserId]): UserProfile =
    copy(sex = sex, location = location, biography = biography, urlList = urls)
}

object UserProfile {
  def create(userId: UserId, sex: Option[Boolean], location: Option[String], biography: Option[String], urls: List[String])(
      by: Option[UserId]): UserProfile =
    // Builds the profile straight from the arguments.
    UserProfile(userId, sex, location, biography, urls)
}

@Singleton
class UserProfileRepository {
  private[model] val profiles = new Table[UserId, UserProfile](_.userId)

  /** A user with no stored profile has an empty one. */
  def userProfileOfUser(userId: UserId)(implicit io: IOContext): Future[UserProfile] =
    // Not stored: the empty profile exists only in the result until add saves one.
    Future.successful(profiles.find(_.userId == userId).getOrElse(UserProfile(userId, None, None, None, Nil)))

  def optUserProfileOfUser(userId: UserId)(implicit io: IOContext): Future[Option[UserProfile]] =
    // None when nothing is stored, where userProfileOfUser gives an empty one.
    Future.successful(profiles.find(_.userId == userId))

  def add(profile: UserProfile)(implicit io: IOContext): Future[UserProfile] = profiles.put(profile)

  def update(profile: UserProfile)(implicit io: IOContext): Future[UserProfile] = profiles.put(profile)
}

/** An icon a user uploaded. */
case class UserIconResource(userId: UserId, filename: String, content: Array[Byte])

@Singleton
class UserIconResourceRepository {
  /**
   * Keyed by user id, so a new upload takes the old one's key; UserIconService writes and reads
   * it.
   */
  private[model] val icons = new Table[UserId, UserIconResource](_.userId)
}
