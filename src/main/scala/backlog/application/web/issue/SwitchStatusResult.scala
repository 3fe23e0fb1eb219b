/*
 * Models the four outcomes of switching an issue's status and builds each one as a Future.
 * Success, no-update and conflict only wrap the issue (plus the new comment on success) in already
 * completed futures. Failure instead assembles a full project page model so the page can be shown
 * again with a flash message. onFailure runs its four lookups in sequence, each starting after the
 * previous one completes, and the whole Future fails if any lookup fails.
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.project.{ Project, ProjectTheme, ProjectThemeRepository }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Sealed, so the compiler can warn when a match on a result misses one of the four cases.
 */
sealed trait SwitchStatusResult

case class SwitchStatusSuccess(issue: Issue, comment: Comment) extends SwitchStatusResult

case class SwitchStatusWithNoUpdate(issue: Issue)   extends SwitchStatusResult
case class SwitchStatusWithConflict(issue: Issue)   extends SwitchStatusResult
case class SwitchStatusFailure(headerDto: HeaderDto,
                               projectNavDto: NewProjectNavDto,
                               projectHeaderDto: ProjectHeaderDto,
                               flashMessageDto: FlashMessageDto,
                               projectTheme: ProjectTheme,
                               project: Project)
    extends SwitchStatusResult
    with ProjectPageContents
    with FlashMessages {
  override val pageCssName: Option[String]   = Some("Common")
  override val currentProjectNavItem: String = "findIssue"
}

@Singleton
class SwitchStatusResultFactory @Inject()(
    headerDtoFactory: HeaderDtoFactory,
    newProjectNavDtoFactory: NewProjectNavDtoFactory,
    projectHeaderDtoFactory: ProjectHeaderDtoFactory,
    projectThemeRepository: ProjectThemeRepository
) {

  /**
   * Future.successful schedules no work, so these three builders need no ExecutionContext.
   */
  def onSuccess(issue: Issue, comment: Comment): Future[SwitchStatusSuccess] =
    Future.successful(SwitchStatusSuccess(issue, comment))

  def onNoUpdate(issue: Issue): Future[SwitchStatusWithNoUpdate] =
    Future.successful(SwitchStatusWithNoUpdate(issue))

  def onConflict(issue: Issue): Future[SwitchStatusWithConflict] =
    Future.successful(SwitchStatusWithConflict(issue))

  /**
    * 更新失敗
    */
  def onFailure(project: Project, flashErrorMessage: Option[String] = None)(implicit ctx: UserContext,
                                                                            io: IOContext,
                                                                            ec: ExecutionContext): Future[SwitchStatusFailure] =
    // Later steps wait for earlier ones only because of the for-comprehension; none uses another's
    // result.
    for {
      headerDto      <- headerDtoFactory.create
      projectNavDto  <- newProjectNavDtoFactory.create(project.id)
      projectHeadDto <- projectHeaderDtoFactory.create(project.id, ctx.user)
      // A project with no stored theme gets the default theme built from its id rather than
      // failing.
      projectTheme <- projectThemeRepository
                       .optProjectThemeOfProject(project.id)
                       .map(_.getOrElse(ProjectTheme.defaultTheme(project.id)))
    } yield
      // With the default None the flash message carries no error text.
      SwitchStatusFailure(headerDto,
                          projectNavDto,
                          projectHeadDto,
                          FlashMessageDto(flashErrorMessage = flashErrorMessage),
                          projectTheme,
                          project)

}
