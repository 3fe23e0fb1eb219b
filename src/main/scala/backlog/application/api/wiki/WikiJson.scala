/*
 * Bundles a wiki with its converted attachments, shared files and stars, plus the optionally
 * resolved users who created and last updated it.
 */
package backlog.application.api.wiki

import backlog.application.api.sharedfile.SharedFileJson
import backlog.application.api.star.StarJson
import backlog.domain.model.space.User
import backlog.domain.model.wiki.Wiki

case class WikiJson(
  wiki: Wiki,
  attachments: List[WikiAttachmentJson],
  sharedFiles: List[SharedFileJson],
  stars: List[StarJson],
  createdUser: Option[User],
  updatedUser: Option[User]
)
