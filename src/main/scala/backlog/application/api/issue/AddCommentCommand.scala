/*
 * Holds comment text plus lists of notified user ids and temporary attachment ids, both defaulting
 * to empty.
 */
package backlog.application.api.issue

import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

case class AddCommentCommand(
  content: String,
  notifiedUserId: List[UserId] = Nil,
  attachmentId: List[TemporaryAttachmentId] = Nil
)
