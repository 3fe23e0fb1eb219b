/*
 * Bundles project id, name, content and notify flag with optional creator and updater ids and
 * their timestamps.
 */
package backlog
package application.api.wiki

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

case class ImportWikiPageCommand(
  projectId: ProjectId,
  name: String,
  content: String,
  mailNotify: Boolean,
  createdUserId: Option[UserId],
  created: Option[ZonedDateTime],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime])
