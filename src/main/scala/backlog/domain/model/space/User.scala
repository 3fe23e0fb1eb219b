package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.nulabaccount.NulabAccount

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
    updatedUserId: Option[UserId] = None
) {

  /** A None argument leaves its field unchanged; updatedUser records who made the change. */
  def update(password: Option[String] = None,
             name: Option[String] = None,
             mailAddress: Option[String] = None,
             roleType: Option[Role] = None,
             lang: Option[Language] = None,
             updatedUser: Option[UserId] = None): User =
    copy(
      password = password.orElse(this.password),
      name = name.getOrElse(this.name),
      mailAddress = mailAddress.getOrElse(this.mailAddress),
      role = roleType.getOrElse(this.role),
      lang = lang.orElse(this.lang),
      updated = ZonedDateTime.now(),
      updatedUserId = updatedUser
    )

  /** Refuses, by throwing, a guest role where the space has no apps integration. */
  def canUpdateRole(role: Role, nulabAppsIntegration: Boolean): Unit =
    if (!nulabAppsIntegration && (role == Role.GuestReporter || role == Role.GuestViewer))
      throw new IllegalArgumentException(s"The role $role needs the apps integration.")

  def updateLastLoginTime(): User = copy(lastLoginTime = Some(ZonedDateTime.now()))
}

object User {
  def newUser(spaceId: SpaceId, userId: String, password: Option[String], name: String, mailAddress: String, role: Role): User =
    User(UserId(0), spaceId, userId, password, name, mailAddress, role)
}
