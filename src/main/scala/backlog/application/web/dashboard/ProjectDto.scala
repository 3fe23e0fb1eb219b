package backlog.application.web.dashboard

import backlog.domain.model.git.GitSetting
import backlog.domain.model.project.{Project, ProjectTheme}
import backlog.domain.model.subversion.SubversionSetting

/**
 * Bundles a project with its optional theme, Subversion setting and Git setting, built per project
 * for the dashboard project list.
 */
case class ProjectDto(project: Project,
                      theme: Option[ProjectTheme],
                      svn: Option[SubversionSetting],
                      git: Option[GitSetting])
