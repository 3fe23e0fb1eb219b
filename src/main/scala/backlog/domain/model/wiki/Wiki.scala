package backlog.domain.model.wiki

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

case class WikiId(value: Int) {
  override def toString: String = value.toString
}

case class Wiki(id: WikiId, projectId: ProjectId, name: String, content: String)

@Singleton
class WikiRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val wikis = new Table[WikiId, Wiki](_.id)

  def wikiOfSpaceIdAndId(spaceId: SpaceId, wikiId: WikiId)(implicit io: IOContext): Future[Wiki] =
    wikis.one(s"No such wiki: $wikiId") { w =>
      w.id == wikiId && projectRepository.projects.find(_.id == w.projectId).exists(_.spaceId == spaceId)
    }
}

/**
 * Renders user text as HTML: the text is escaped, and line breaks become <br />.
 */
@Singleton
class TextRenderingService {
  def render(text: String): String =
    text
      .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
      .replaceAll("\r\n|\n|\r", "<br />")
}
