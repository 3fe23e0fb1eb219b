package backlog.domain.model.subversion

import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class SubversionSetting(projectId: ProjectId, using: Boolean)

@Singleton
class SubversionSettingRepository {
  private val settings = new Table[ProjectId, SubversionSetting](_.projectId)

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[SubversionSetting]] =
    Future.successful(settings.find(_.projectId == projectId))
}
