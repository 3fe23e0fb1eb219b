/*
 * Space and its small value types. Space is immutable: every change, such as updateSettings,
 * rename or inactive, returns a copy. Its add methods build unsaved users, groups and
 * notifications tied to this space's id; their repositories store them.
 */
package backlog.domain.model.space

import java.time.{ LocalDate, ZoneOffset, ZonedDateTime }

import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.group.Group
import backlog.domain.model.nulabapps.NulabAppsSpace

/**
 * toString gives the bare number, so string interpolations such as "No such space: $spaceId" print
 * it without the wrapper.
 */
case class SpaceId(value: Int) {
  override def toString: String = value.toString
}

case class Language(value: String)

object Language {
  /**
   * The code "ja"; Space defaults to "en" instead.
   */
  val Japanese: Language = Language("ja")
}

case class Timezone(id: String)

/**
 * Only id, spaceKey, name and ownerId are required; the default created is the time of
 * construction, and a new space starts active.
 */
case class Space(
    id: SpaceId,
    spaceKey: String,
    name: String,
    ownerId: Option[UserId],
    img: Boolean = false,
    useNulabAccount: Boolean = false,
    lang: Language = Language("en"),
    serviceTypeId: Option[Int] = None,
    textFormattingRule: Option[TextFormattingRule] = None,
    created: ZonedDateTime = ZonedDateTime.now(),
    nulabAppsSpace: Option[NulabAppsSpace] = None,
    active: Boolean = true
) {

  /**
   * The space's own rule wins; the configured default applies only while it is None.
   */
  def resolveTextFormattingRule(configuration: BacklogConfiguration): TextFormattingRule =
    textFormattingRule.getOrElse(configuration.defaultTextFormattingRule)

  /** A None argument leaves its field unchanged. */
  def updateSettings(name: Option[String],
                     ownerId: Option[UserId],
                     img: Option[Boolean],
                     useNulabAccount: Option[Boolean],
                     textFormattingRule: Option[TextFormattingRule]): Space =
    // A None can't clear ownerId or textFormattingRule here, since None means "keep": to drop
    // them, copy the Space directly.
    copy(
      name = name.getOrElse(this.name),
      ownerId = ownerId.orElse(this.ownerId),
      img = img.getOrElse(this.img),
      useNulabAccount = useNulabAccount.getOrElse(this.useNulabAccount),
      textFormattingRule = textFormattingRule.orElse(this.textFormattingRule)
    )

  /** An unsaved user of this space; the password is already a bcrypt hash. */
  def addUser(userId: String,
              password: String,
              name: String,
              mailAddress: String,
              roleType: Role,
              icon: Option[String],
              createdUser: Option[UserId]): User =
    // newUser gives the user id 0 and wraps the hash in Some; the icon is set afterwards because
    // newUser takes none.
    User.newUser(id, userId, Some(password), name, mailAddress, roleType).copy(icon = icon)

  /** An unsaved user of this space who has no password yet. */
  def addUserWithoutPassword(userId: String, name: String, mailAddress: String, role: Role, createdUser: Option[UserId]): User =
    // The password stays None, as newUser receives it.
    User.newUser(id, userId, None, name, mailAddress, role)

  /** The current date of the space. */
  def today: LocalDate = LocalDate.now(ZoneOffset.UTC)

  /** An unsaved group of this space; groupId is the key of a group of the external account service. */
  def addGroup(groupId: Option[String], name: String, memberIds: List[UserId], createdBy: Option[UserId]): Group =
    // The group is built through Group.create with this space's id.
    Group.create(id, groupId, name, memberIds, createdBy)

  def addSpaceNotification(content: String, by: UserId): SpaceNotification =
    // The notification is stamped with the current time.
    SpaceNotification(id, Some(content), by, ZonedDateTime.now())

  /**
   * Curried form: addSpaceNotification("text") returns a function that waits for the author's
   * UserId.
   */
  def addSpaceNotification(content: String): UserId => SpaceNotification = addSpaceNotification(content, _)

  def inactive: Space = copy(active = false)

  def rename(name: String): Space = copy(name = name)
}

case class SpaceNotification(spaceId: SpaceId, content: Option[String], updatedUserId: UserId, updated: ZonedDateTime) {
  /**
   * Sets the content, its author and a fresh updated time in one copy.
   */
  def updateContent(content: String, by: UserId): SpaceNotification =
    copy(content = Some(content), updatedUserId = by, updated = ZonedDateTime.now())

  /**
   * Same currying as Space.addSpaceNotification: the author's id is supplied later.
   */
  def updateContent(content: String): UserId => SpaceNotification = updateContent(content, _)
}

case class ServiceTypeId(value: Int)

case class ServiceType(id: ServiceTypeId, name: String)
