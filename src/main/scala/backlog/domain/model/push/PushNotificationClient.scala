package backlog.domain.model.push

import backlog.domain.model.space.User

/**
 * Pushes users' notification state to their mobile clients, an outside server; see stubs/.
 */
trait PushNotificationClient {
  def pushNotifiedUsers(users: List[User]): Unit
}
