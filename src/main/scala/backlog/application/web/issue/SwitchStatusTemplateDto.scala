/*
 * Assembles the data a status-switch view needs from an issue: its current status, the statuses it
 * can move to, every resolution, name-sorted members and the project's versions.
 */
package backlog.application.web.issue

import backlog.domain.model.issue.Issue
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.support.IOContext

import javax.inject.Inject
import javax.inject.Singleton
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

case class SwitchStatusTemplateDto(
  beforeStatus: Status,
  availableStatus: List[Status],
  resolution: List[Resolution],
  user: List[User],
  version: List[Version]
)

@Singleton
class SwitchStatusTemplateDtoFactory @Inject() (
  versionRepository: VersionRepository,
  userRepository: UserRepository
) {

  /**
   * Callers that already hold the project members use this overload and skip the user lookup; the
   * members are sorted by name here.
   */
  def create(issue: Issue, projectMembers: List[User])(implicit
    io: IOContext,
    ec: ExecutionContext
  ): Future[SwitchStatusTemplateDto] =
    (for {
      allVersions <- versionRepository.allVersionsOfProjectId(issue.projectId)
    } yield SwitchStatusTemplateDto(
      issue.status,
      issue.status.availableStatus,
      Resolution.values.toList,
      projectMembers.sortBy(_.name),
      allVersions
    ))

  def create(issue: Issue)(implicit
    io: IOContext,
    ec: ExecutionContext
  ): Future[SwitchStatusTemplateDto] =
    // Loads the project's users first, then delegates to the two-argument create with them.
    userRepository.allUsersOfProject(issue.projectId).flatMap(create(issue, _))
}
