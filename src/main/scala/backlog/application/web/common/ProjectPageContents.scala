/*
 * Assembles project pages from shared page traits, fixing the CSS name to Project and deriving the
 * theme and current project from the project.
 */
package backlog.application.web.common

import backlog.domain.model.project.Project

trait ProjectPageContents
    extends PageContents
    with Header
    with NewProjectNav
    with ProjectHeader
    with TextFormatting {
  val project: Project
  override val pageCssName: Option[String] = Some("Project")
  override val currentTheme: String = projectTheme.themeType.name
  override val currentProject: Option[Project] = Some(project)
}
