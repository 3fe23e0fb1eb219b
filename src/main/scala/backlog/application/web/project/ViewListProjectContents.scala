/*
 * Builds the page model that lists a space's projects. The factory first gets the header data,
 * then loads the current space's projects. It combines both with an optional flash message into
 * one value and leaves errors at their defaults.
 */
package backlog.application.web.project

import javax.inject.{ Inject, Singleton }

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.project.{ Project, ProjectRepository }
import backlog.support.{ FlagQuery, IOContext }

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Error and flash data have defaults, so callers usually pass the other fields by name.
 */
case class ViewListProjectContents(headerDto: HeaderDto,
                                   errorDto: ErrorDto = ErrorDto(),
                                   flashMessageDto: FlashMessageDto = FlashMessageDto(),
                                   projects: List[Project])
    extends PageContents
    with Header
    with Errors
    with FlashMessages
    with SpaceActionTracking {

  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class ViewListProjectContentsFactory @Inject() (headerDtoFactory: HeaderDtoFactory,
                                                projectRepository: ProjectRepository) {

  def create(flashMessage: Option[String])(implicit ctx: UserContext,
                                           io: IOContext,
                                           ec: ExecutionContext): Future[ViewListProjectContents] = {
    // The two lookups run one after the other. If either Future fails, the result fails and no
    // contents are built.
    for {
      headerDto <- headerDtoFactory.create()
      projects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both)
    } yield ViewListProjectContents(headerDto = headerDto, flashMessageDto = FlashMessageDto(flashMessage), projects = projects)
  }
}
