package backlog.domain.model

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.Licence
import backlog.domain.model.space.{ Space, User, UserSetting }

/**
 * What every request may read: the configuration and the messages.
 */
trait BacklogContext {
  def configuration: BacklogConfiguration
  def messages: BacklogMessages
}

/**
 * A request within one space.
 */
trait SpaceContext extends BacklogContext {
  def space: Space
  def licence: Licence
  def baseUrl: String

  /** The signed-in user, if any. */
  def loginUser: Option[User]

  /** Whether the licence and the space both allow signing in with an external account. */
  def isEnableNulabAccount: Boolean = licence.nulabAccount && space.useNulabAccount
}

/**
 * A request of a signed-in user.
 */
trait UserContext extends SpaceContext {
  def user: User
  def userSetting: UserSetting
  def hasProjectLeaderRole: Boolean
  def sessionValues: Map[String, String]
  def cookieValues: Map[String, String]

  /** The user's language, else the space's. */
  def currentLang: backlog.domain.model.space.Language = user.lang.getOrElse(space.lang)

  /** Whether a pane of a page is folded; the browser keeps that in the cookie fold_<page>_<key>=1. */
  def isFolding(page: String, key: String): Boolean = cookieValues.get(s"fold_${page}_$key").contains("1")

  /** When the user last closed the dashboard notice and its popup; no such time is recorded. */
  def noticeLastClosed: Option[java.time.ZonedDateTime] = None

  def noticePopupLastClosed: Option[java.time.ZonedDateTime] = None
  def loginUser: Option[User] = Some(user)
}
