/*
 * Replaces a watch's note and stamps its last-content time with now.
 */
package backlog.application.api.watch

import backlog.domain.model.time.Now
import backlog.domain.model.watch.UserWatch

case class UpdateUserWatchCommand(note: Option[String] = None) {

  def update(userWatchIssue: UserWatch): UserWatch = {
    // A None note clears any existing note rather than keeping it.
    userWatchIssue.copy(note = note, lastContentUpdated = Now.zonedDateTime)
  }
}
