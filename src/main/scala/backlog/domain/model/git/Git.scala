package backlog.domain.model.git

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.activity.{ GitRepositorySnapshot, ProjectActivity, ProjectActivityRepository }
import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class GitRepositoryId(value: Int) {
  override def toString: String = value.toString
}

case class GitRepository(id: GitRepositoryId, projectId: ProjectId, name: String, description: Option[String] = None,
                         createdUserId: Option[UserId] = None, updatedUserId: Option[UserId] = None)

object GitRepository {
  def create(projectId: ProjectId, name: String, description: Option[String], createdUser: Option[UserId]): GitRepository =
    GitRepository(GitRepositoryId(0), projectId, name, description, createdUser, createdUser)
}

/** The Git hosting, an outside server: it holds the repositories of each project. */
trait GitHost {
  /** The names of the repositories the host holds for the project key. */
  def repositoryNames(projectKey: String): List[String]
}

/**
 * The repositories of the Git host as this service knows them. Each read first records the
 * project's repositories the host holds and that are not recorded yet, with the project's Git
 * setting (in use, internal) and a repository-created activity.
 */
@Singleton
class GitRepositoryRepository @Inject() (gitHost: GitHost, projectRepository: ProjectRepository,
                                         projectActivityRepository: ProjectActivityRepository) {
  private[model] val repositories = new Table[GitRepositoryId, GitRepository](_.id)
  private[git] val settings       = new Table[ProjectId, GitSetting](_.projectId)

  private[git] def read(projectId: ProjectId)(implicit io: IOContext): Unit = synchronized {
    projectRepository.projects.find(_.id == projectId).foreach { project =>
      val found = gitHost.repositoryNames(project.projectKey).filterNot(name => repositories.find(r => r.projectId == projectId && r.name == name).isDefined)
      found.foreach { name =>
        val repository = GitRepository.create(projectId, name, None, None).copy(id = GitRepositoryId(repositories.nextId()))
        repositories.put(repository)
        projectActivityRepository.add(ProjectActivity.gitRepositoryCreated(projectId, GitRepositorySnapshot(repository.id, name, None), None,
          Now.zonedDateTime))
      }
      if (found.nonEmpty) settings.put(GitSetting(projectId, using = true, isInternal = true))
    }
  }

  private def one(projectId: ProjectId, what: Any)(p: GitRepository => Boolean)(implicit io: IOContext): Future[GitRepository] = {
    read(projectId)
    repositories.one(s"No such repository: $what")(r => r.projectId == projectId && p(r))
  }

  def repositoryOfId(projectId: ProjectId, repositoryId: GitRepositoryId)(implicit io: IOContext): Future[GitRepository] =
    one(projectId, repositoryId)(_.id == repositoryId)

  /** An all-digit string is a repository id, any other a repository name; both only within the project. */
  def repositoryOfIdOrName(projectId: ProjectId, repoIdOrName: String)(implicit io: IOContext): Future[GitRepository] =
    one(projectId, repoIdOrName)(r => if (repoIdOrName.forall(_.isDigit)) r.id.toString == repoIdOrName else r.name == repoIdOrName)

  def allRepositoriesOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[GitRepository]] = {
    read(projectId)
    Future.successful(repositories.filter(_.projectId == projectId).sortBy(_.name))
  }
}

/** isInternal: the repositories are hosted by this service. */
case class GitSetting(projectId: ProjectId, using: Boolean, isInternal: Boolean)

/** The Git settings, recorded as the repositories are read from the Git host; no setting: Git not used. */
@Singleton
class GitSettingRepository @Inject() (gitRepositoryRepository: GitRepositoryRepository) {

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[GitSetting]] = {
    gitRepositoryRepository.read(projectId)
    Future.successful(gitRepositoryRepository.settings.find(_.projectId == projectId))
  }

  def allGitSettingOfProject(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[GitSetting]] = {
    projectIds.foreach(gitRepositoryRepository.read)
    Future.successful(gitRepositoryRepository.settings.filter(s => projectIds.contains(s.projectId)))
  }
}

case class Revision(repositoryId: GitRepositoryId, sha: String, created: ZonedDateTime, updated: ZonedDateTime)

/** Revisions come with pushes to the Git host; no git command runs here, so none is known. */
@Singleton
class RevisionRepository {
  def optLatestRevision(repositoryId: GitRepositoryId)(implicit io: IOContext): Future[Option[Revision]] = Future.successful(None)
}
