/*
 * Wraps a list of shared file ids as one request value; nothing checks it for emptiness or
 * duplicates.
 */
package backlog.application.api.issue

import backlog.domain.model.sharedfile.SharedFileId

case class LinkSharedFileCommand(
  fileId: List[SharedFileId]
)
