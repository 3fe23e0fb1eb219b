/*
 * Assembles the data for the space settings edit page. The factory first obtains the shared
 * header, then the space's admin users, and combines them into the page contents. It also
 * pre-fills the edit form from the current space and its configuration.
 */
package backlog.application.web.space

import backlog.application.web.common._
import backlog.application.web.tracking.SpaceActionTracking
import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{Role, Space, UserRepository}
import backlog.support.IOContext
import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The error and flash message values have defaults, so the factory only supplies the header, the
 * admin choices and the form.
 */
case class EditSpaceContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  adminUsers: List[SelectItem],
  editSpaceForm: EditSpaceForm
) extends PageContents
    with Header
    with Errors
    with FlashMessages
    with SpaceActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class EditSpaceContentsFactory @Inject()(
  headerDtoFactory: HeaderDtoFactory,
  userRepository: UserRepository) {

  def create()(implicit ctx: UserContext,
               io: IOContext,
               ec: ExecutionContext): Future[EditSpaceContents] =
    // The steps run in order: the user query starts only after the header future succeeds, and a
    // failure in either step fails the whole result.
    for {
      headerDto <- headerDtoFactory.create()
      users     <- userRepository.allUsersOfRole(ctx.space.id, Role.Admin)
    } yield
      EditSpaceContents(
        headerDto,
        adminUsers = users.map(u => SelectItem(u.name, u.id.toString)),
        editSpaceForm = EditSpaceForm.fill(ctx.space, ctx.configuration)
      )
}

case class EditSpaceForm(
  spaceName: String,
  ownerId: Int,
  img: Boolean,
  useNulabAccount: Boolean,
  textFormattingRule: String
)

object EditSpaceForm {
  def fill(space: Space, configuration: BacklogConfiguration): EditSpaceForm =
    EditSpaceForm(
      spaceName = space.name,
      ownerId = space.ownerId.get.value,
      img = space.img,
      useNulabAccount = space.useNulabAccount,
      textFormattingRule = space.resolveTextFormattingRule(configuration).key
    )
}
