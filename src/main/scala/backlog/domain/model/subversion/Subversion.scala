/*
 * Keeps each project's Subversion setting and its named Subversion repositories in memory.
 * Settings are keyed by project and repositories by the pair of project and name, and each lookup
 * filters on those same fields.
 */
package backlog.domain.model.subversion

import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/** isInternal: the repository is hosted by this service. */
case class SubversionSetting(projectId: ProjectId, using: Boolean, isInternal: Boolean)

@Singleton
class SubversionSettingRepository {
  private val settings = new Table[ProjectId, SubversionSetting](_.projectId)

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[SubversionSetting]] =
    Future.successful(settings.find(_.projectId == projectId))
}

case class SubversionRepository(projectId: ProjectId, name: String)

@Singleton
class SubversionRepositoryRepository {
  /**
   * A name is unique only within a project; the same name may appear in another project.
   */
  private val repositories = new Table[(ProjectId, String), SubversionRepository](r => (r.projectId, r.name))

  def repositoryOfName(projectId: ProjectId, name: String)(implicit io: IOContext): Future[SubversionRepository] =
    repositories.one(s"No such repository: $name")(r => r.projectId == projectId && r.name == name)
}
