/*
 * Pairs a user's recent-project record with its Project, which the repository looks up
 * asynchronously by space and project id; the list overload runs the single-item lookup once for
 * each record.
 */
package backlog.application.api.project

import backlog.support.IOContext
import javax.inject.{ Inject, Singleton }
import backlog.domain.model._
import backlog.domain.model.project.{ Project, ProjectRepository, UserRecentProject }

import scala.concurrent.{ ExecutionContext, Future }

case class UserRecentProjectJson(userRecentProject: UserRecentProject, project: Project)

@Singleton
class UserRecentProjectJsonFactory @Inject()(projectRepository: ProjectRepository) {
  def create(recent: UserRecentProject)(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[UserRecentProjectJson] =
    // The lookup takes the space from the implicit context, not from the record, so it only finds
    // projects in the caller's space.
    projectRepository
      .projectOfId(ctx.space.id, recent.projectId)
      .map(project => UserRecentProjectJson(recent, project))

  def create(list: List[UserRecentProject])(implicit ctx: UserContext,
                                            io: IOContext,
                                            ec: ExecutionContext): Future[List[UserRecentProjectJson]] =
    // Each record starts its own lookup; the combined Future keeps the input order, fails if any
    // lookup fails, and gives an empty list for an empty input.
    Future.sequence(list.map(create))
}
