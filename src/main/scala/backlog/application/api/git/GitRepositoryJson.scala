/*
 * Builds API response objects for git repositories by combining each repository with its latest
 * revision time, its creating and updating users, and SSH and HTTP URLs formatted from configured
 * patterns using the owning project's key. The single-repository create fetches the project,
 * revision and users, and the list overload runs one such build per repository.
 */
package backlog.application.api.git

import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import backlog.domain.model.{UserContext, git}
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.{GitRepository, RevisionRepository}
import backlog.domain.model.project.{Project, ProjectRepository}
import backlog.domain.model.space.{Space, User, UserRepository}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class GitRepositoryJson(gitRepository: GitRepository, sshUrl: String, httpUrl: String,
                             pushedAt: Option[ZonedDateTime], createdUser: Option[User], updatedUser: Option[User])

@Singleton
class GitRepositoryJsonFactory @Inject()(configuration: BacklogConfiguration, projectRepository: ProjectRepository,
                                         revisionRepository: RevisionRepository, userRepository: UserRepository) {
  /**
   * Each generator flatMaps the previous future, so the four lookups run one after another, and
   * any failed lookup fails the whole result.
   */
  def create(gitRepository: git.GitRepository)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[GitRepositoryJson] = for {
    project <- projectRepository.projectOfId(ctx.space.id, gitRepository.projectId)
    // None when the repository has no revisions; otherwise the latest revision's creation time.
    pushedAt <- revisionRepository.optLatestRevision(gitRepository.id).map(_.map(_.created))
    // A missing user id gives None without querying the user repository.
    createdUser <- gitRepository.createdUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
    updatedUser <- gitRepository.updatedUserId.map(id => userRepository.optUserOfId(id)).getOrElse(Future.successful(None))
  } yield GitRepositoryJson(gitRepository, sshUrl(ctx.space, project, gitRepository), httpUrl(ctx.space, project, gitRepository), pushedAt, createdUser, updatedUser)

  def create(list: List[GitRepository])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[GitRepositoryJson]] =
    // Future.sequence keeps input order, turns an empty list into an empty result, and fails if
    // any single build fails.
    Future.sequence(list.map(create(_)))

  // The configured patterns take the project key and the repository name.
  def sshUrl(space: Space, project: Project, repo: GitRepository): String =
    // With the pattern "%s/%s.git", project key "PRJ" and name "app", this gives "PRJ/app.git".
    configuration.git.gitSSHUrlPattern.format(project.projectKey, repo.name)

  def httpUrl(space: Space, project: Project, repo: GitRepository): String =
    configuration.git.gitHttpUrlPattern.format(project.projectKey, repo.name)
}
