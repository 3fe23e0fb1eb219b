/*
 * Reports that an attachment can be added only when both the space and the issue allow it.
 */
package backlog.application.web.issue

trait AttachmentUploader {

  val canAddAttachmentToSpace: Boolean
  val canAddAttachmentToIssue: Boolean
  val attachmentAmount: Long

  val canAddAttachment: Boolean = canAddAttachmentToSpace && canAddAttachmentToIssue

}
