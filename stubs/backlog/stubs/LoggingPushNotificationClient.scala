package backlog.stubs

// Stand-in for the push server of the mobile clients: it logs what it would push.

import javax.inject.Singleton

import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.space.User
import com.typesafe.scalalogging.LazyLogging

@Singleton
class LoggingPushNotificationClient extends PushNotificationClient with LazyLogging {
  override def pushNotifiedUsers(users: List[User]): Unit =
    users.foreach(user => logger.info(s"push: notifications of user ${user.id} (${user.userId})"))
}
