/*
 * Holds a list of temporary attachment ids as one immutable command value.
 */
package backlog
package application.api.wiki

import backlog.domain.model.temp.TemporaryAttachmentId

case class AddWikiAttachmentCommand(attachmentId: List[TemporaryAttachmentId])
