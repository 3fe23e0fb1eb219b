/*
 * Builds the flags that drive the project navigation. The factory reads the project's Subversion
 * and Git settings and a cookie from the user context into a NewProjectNavDto. The NewProjectNav
 * trait then exposes those flags to pages.
 */
package backlog.application.web.common

import javax.inject.Inject
import javax.inject.Singleton

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import backlog.domain.model.UserContext
import backlog.domain.model.git.GitSettingRepository
import backlog.domain.model.project.Project
import backlog.domain.model.project.ProjectId
import backlog.domain.model.subversion.SubversionSettingRepository
import backlog.support.IOContext

trait NewProjectNav {

  /**
   * Implementers supply the DTO, and the flag methods below only delegate to it.
   */
  protected val projectNavDto: NewProjectNavDto

  val currentProjectNavItem: String
  val project: Project

  def useSvn: Boolean = projectNavDto.useSvn

  def useGit: Boolean = projectNavDto.useGit

  def pnvcllps: Boolean = projectNavDto.pnvcllps
}

case class NewProjectNavDto(
    useSvn: Boolean,
    useGit: Boolean,
    pnvcllps: Boolean)

@Singleton
class NewProjectNavDtoFactory @Inject() (subversionSettingRepository: SubversionSettingRepository,
                                         gitSettingRepository: GitSettingRepository) {

  def create(projectId: ProjectId)(implicit ctx: UserContext, ioContext: IOContext, executor: ExecutionContext): Future[NewProjectNavDto] = {
    for {
      // The Git lookup starts only after the Subversion Future completes, and a failure in either
      // fails the whole result.
      svnOpt <- subversionSettingRepository.optOfProject(projectId)
      gitOpt <- gitSettingRepository.optOfProject(projectId)
      // set when the "pnvcllps" cookie is present
      pnvcllps = ctx.cookieValues.get("pnvcllps").isDefined
    } yield {
      // A missing setting counts as unused: for None, exists gives false, so a project without a
      // Git setting gets useGit = false.
      NewProjectNavDto(
        svnOpt.exists(_.using),
        gitOpt.exists(_.using),
        pnvcllps)
    }
  }
}
