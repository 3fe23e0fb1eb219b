/*
 * Holds the list of shared file ids that a wiki link command carries.
 */
package backlog.application.api.wiki

import backlog.domain.model.sharedfile.SharedFileId

case class LinkSharedFileCommand(fileId: List[SharedFileId])
