package backlog.domain.model.customfield.definition

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class CustomFieldId(value: Int) {
  override def toString: String = value.toString
}

sealed trait CustomField {
  def id: CustomFieldId
  def projectId: ProjectId
}

@Singleton
class CustomFieldRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val fields = new Table[CustomFieldId, CustomField](_.id)

  def countAttributeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    Future.successful(fields.filter(f => projectRepository.projects.find(_.id == f.projectId).exists(_.spaceId == spaceId)).size.toLong)
}
