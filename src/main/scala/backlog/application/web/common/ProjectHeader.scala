/*
 * Builds a project-leader flag for page headers: the factory asks the project user repository
 * about the user, wraps the answer in a DTO, and ProjectHeader exposes it.
 */
package backlog.application.web.common

import javax.inject.{Inject, Singleton}

import backlog.domain.model._
import backlog.domain.model.project.{Project, ProjectId, ProjectTheme, ProjectUserRepository}
import backlog.domain.model.space.User
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

trait ProjectHeader {
  val project: Project

  val projectTheme: ProjectTheme

  protected val projectHeaderDto: ProjectHeaderDto

  /**
   * Delegates to the DTO, which each implementing page must supply.
   */
  def isProjectLeader: Boolean = projectHeaderDto.isProjectLeader

  val viewProjectPage: Boolean = false
}

case class ProjectHeaderDto(val isProjectLeader: Boolean)

@Singleton
class ProjectHeaderDtoFactory @Inject()(projectMemberRepository: ProjectUserRepository) {

  def create(projectId: ProjectId, user: User)(implicit ctx: UserContext,
                                               ioContext: IOContext,
                                               executor: ExecutionContext): Future[ProjectHeaderDto] = {
    for {
      // A failed repository future fails the returned future instead of yielding false.
      isProjectLeader <- projectMemberRepository.isProjectLeader(projectId, user)
    } yield ProjectHeaderDto(isProjectLeader)
  }
}
