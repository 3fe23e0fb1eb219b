/*
 * Input for adding a pull request comment; notified users and attachments default to empty lists.
 */
package backlog.application.api.pullrequest

import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

case class AddPullRequestCommentCommand(
    content: String,
    notifiedUserId: List[UserId] = Nil,
    attachmentId: List[TemporaryAttachmentId] = Nil
)
