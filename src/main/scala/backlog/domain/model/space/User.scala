package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.nulabaccount.{ NulabAccount, NulabAccountRole }

case class UserId(value: Int) {
  override def toString: String = value.toString
}

case class User(
    id: UserId,
    spaceId: SpaceId,
    userId: String,
    password: Option[String],
    name: String,
    mailAddress: String,
    role: Role,
    nulabAccount: Option[NulabAccount] = None,
    lang: Option[Language] = None,
    disabled: Int = 0,
    icon: Option[String] = None,
    lastLoginTime: Option[ZonedDateTime] = None,
    created: ZonedDateTime = ZonedDateTime.now(),
    updated: ZonedDateTime = ZonedDateTime.now(),
    updatedUserId: Option[UserId] = None,
    nulabAccountRole: NulabAccountRole = NulabAccountRole.User,
    timezone: Option[String] = None
) {

  /** A None argument leaves its field unchanged; updatedUser records who made the change. */
  def update(password: Option[String] = None,
             name: Option[String] = None,
             mailAddress: Option[String] = None,
             roleType: Option[Role] = None,
             lang: Option[Language] = None,
             updatedUser: Option[UserId] = None,
             timezone: Option[String] = None): User =
    copy(
      password = password.orElse(this.password),
      name = name.getOrElse(this.name),
      mailAddress = mailAddress.getOrElse(this.mailAddress),
      role = roleType.getOrElse(this.role),
      lang = lang.orElse(this.lang),
      timezone = timezone.orElse(this.timezone),
      updated = ZonedDateTime.now(),
      updatedUserId = updatedUser
    )

  /** Refuses, by throwing, a guest role where the space has no apps integration. */
  def canUpdateRole(role: Role, nulabAppsIntegration: Boolean): Unit =
    if (!nulabAppsIntegration && (role == Role.GuestReporter || role == Role.GuestViewer))
      throw new IllegalArgumentException(s"The role $role needs the apps integration.")

  def updateLastLoginTime(): User = copy(lastLoginTime = Some(ZonedDateTime.now()))

  /** Icon, mail and name from the user's original data, or from a synchronized linked account. */
  def updateRelativeOriginalUserData(icon: Option[String], mailAddress: String, name: String): User =
    copy(icon = icon, mailAddress = mailAddress, name = name, updated = ZonedDateTime.now())

  def updatePassword(passwordHash: String): User = copy(password = Some(passwordHash), updated = ZonedDateTime.now())

  /** Links the account, and takes the role in its organisation from it. */
  def updateByNulabAccount(nulabAccount: NulabAccount): User =
    copy(nulabAccount = Some(nulabAccount), nulabAccountRole = nulabAccount.role.getOrElse(nulabAccountRole))
}

object User {
  def newUser(spaceId: SpaceId, userId: String, password: Option[String], name: String, mailAddress: String, role: Role): User =
    User(UserId(0), spaceId, userId, password, name, mailAddress, role)
}

/** One line of an uploaded user file. */
case class UploadUser(userId: String, name: String, mailAddress: String, roleType: String)
