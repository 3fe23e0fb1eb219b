/*
 * Builds global-bar wiki entries by loading each recent wiki (without its content), then its
 * project, and merging both into a WikiDto; the list variant runs one such lookup per record and
 * gathers the results.
 */
package backlog.application.web.globalbar

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.wiki.{ WikiId, UserRecentWiki, WikiRepository }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

case class WikiDto(
  id: WikiId,
  projectKey: String,
  projectIcon: Option[String],
  name: String
)

@Singleton
class WikiDtoFactory @Inject() (projectRepository: ProjectRepository, wikiRepository: WikiRepository) {

  def create(userRecentWiki: UserRecentWiki)(implicit io: IOContext, ec: ExecutionContext): Future[WikiDto] = {
    for {
      wiki <- wikiRepository.wikiWithoutContentOfId(userRecentWiki.wikiId)
      // This lookup starts only after the wiki resolves, because it needs wiki.projectId; a
      // failure in either step fails the returned Future.
      project <- projectRepository.projectOfId(wiki.projectId)
    } yield {
      WikiDto(
        id = wiki.id,
        projectKey = project.projectKey,
        projectIcon = project.icon,
        name = wiki.name
      )
    }
  }

  def create(list: List[UserRecentWiki])(implicit io: IOContext, ec: ExecutionContext): Future[List[WikiDto]] = {
    // Future.sequence keeps input order, fails the whole result if any single lookup fails, and
    // turns an empty list into an empty result.
    Future.sequence(list.map(create))
  }

}
