/*
 * Bundles a project id, name, content and mail-notify flag into one value.
 */
package backlog
package application.api.wiki

import backlog.domain.model.project.ProjectId

case class AddWikiCommand(projectId: ProjectId, name: String, content: String, mailNotify: Boolean)
