/*
 * Builds a view model that pairs a caller-supplied list of project users with the project's total
 * user count, which is fetched asynchronously from the user repository.
 */
package backlog.application.web.project

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.project.{ Project, ProjectUser }
import backlog.domain.model.space.UserRepository
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class ViewProjectUsersContents(
    users: List[ProjectUser],
    totalCount: Int
)

@Singleton
class ViewProjectUsersContentsFactory @Inject() (
    userRepository: UserRepository
) {

  def create(
      users: List[ProjectUser],
      project: Project
  )(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ViewProjectUsersContents] = {
    // The count is looked up by project id alone, so totalCount need not equal users.length, and a
    // failed count fails the returned Future.
    userRepository.countUsersOfProject(project.id) map { count =>
      ViewProjectUsersContents(users, count)
    }
  }
}
