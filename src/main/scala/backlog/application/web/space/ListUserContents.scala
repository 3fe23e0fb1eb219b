/*
 * Builds the page model for a space's user-list settings page. A case class holds the header,
 * error, flash message, users, groups and role choices. A singleton factory fills that class in
 * one of two ways. Both ways load the header, then the space's users with FlagQuery.True, then its
 * groups, chaining the Futures so that any failure fails the whole result. The plain variant sets
 * both Nulab account fields to None, while the integration variant fills them and reduces user
 * roles.
 */
package backlog.application.web.space

import java.time.ZonedDateTime

import backlog.application.web.common._
import backlog.application.web.tracking.UserActionTracking
import backlog.domain.model.group.{Group, GroupRepository}
import backlog.domain.model.space._
import backlog.domain.model.nulabaccount.NulabAccountRole
import backlog.domain.model.UserContext
import backlog.support.{FlagQuery, IOContext}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * @param headerDto        ヘッダーDTO
 * @param errorDto         エラーDTO
 * @param flashMessageDto  フラッシュメッセージDTO
 * @param users            ユーザー一覧
 * @param groups           グループ一覧
 * @param roles            使用可能なロール一覧
 * @param nulabAccountRoles
 *   使用可能なNulabアカウントロール一覧。Nulab Apps連携でない場合はNone。
 * @param nulabAppsIntegrationUsers
 *   Nulab Apps連携用のユーザー一覧。Nulab Apps連携でない場合はNone。
 */
case class ListUserContents(
  headerDto: HeaderDto,
  errorDto: ErrorDto = ErrorDto(),
  flashMessageDto: FlashMessageDto = FlashMessageDto(),
  users: List[User],
  groups: List[Group],
  roles: List[Role],
  nulabAccountRoles: Option[List[NulabAccountRole]],
  nulabAppsIntegrationUsers: Option[List[NulabAppsIntegrationUser]])
    extends PageContents
    with Header
    with Errors
    with FlashMessages
    with UserActionTracking {
  override val pageCssName: Option[String] = Some("Settings")
}

@Singleton
class ListUserContentsFactory @Inject() (
  headerDtoFactory: HeaderDtoFactory,
  userRepository: UserRepository,
  groupRepository: GroupRepository) {

  def create(flashMessage: Option[String])(implicit
    ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[ListUserContents] =
    // The for-comprehension chains with flatMap, so the three lookups run one after another rather
    // than in parallel.
    for {
      headerDto <- headerDtoFactory.create
      // Users and groups are both scoped to the space of the current request context.
      users <- userRepository.allUsers(ctx.space.id, FlagQuery.True)
      groups <- groupRepository.allGroups(ctx.space.id)
    } yield {
      ListUserContents(
        headerDto = headerDto,
        flashMessageDto = FlashMessageDto(flashMessage),
        users = users,
        groups = groups,
        roles = Role.all.toList,
        nulabAccountRoles = None,
        nulabAppsIntegrationUsers = None)
    }

  /**
   * Each user in the result appears twice: once in users with a remapped role, and once in
   * nulabAppsIntegrationUsers wrapping the user object as loaded.
   */
  def createForNulabAppsIntegration(flashMessage: Option[String])(implicit
    ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[ListUserContents] = {
    for {
      headerDto <- headerDtoFactory.create
      users <- userRepository.allUsers(ctx.space.id, FlagQuery.True)
      groups <- groupRepository.allGroups(ctx.space.id)
    } yield {
      ListUserContents(
        headerDto = headerDto,
        flashMessageDto = FlashMessageDto(flashMessage),
        // 管理者以外は開発者ロールとして扱う
        users = users.map { u =>
          // Roles collapse to two values, so an Admin stays Admin and every other role, whatever
          // it is, becomes Developer.
          val r = if (u.role == Role.Admin) Role.Admin else Role.Developer
          u.update(None, None, None, Some(r), None, None, None)
        },
        groups = groups,
        roles = Role.all.toList,
        nulabAccountRoles = Some(NulabAccountRole.all.toList),
        nulabAppsIntegrationUsers = Some(users.map(NulabAppsIntegrationUser(_))))
    }
  }
}

/**
 * Nulab Apps連携用のユーザーアカウントのビュー。
 */
case class NulabAppsIntegrationUser(user: User) {
  /**
   * Each field is read once from the wrapped user when the view is built, and role is taken from
   * nulabAccountRole rather than the space role.
   */
  val id: UserId = user.id
  val userId: String = user.userId
  val name: String = user.name
  val role: NulabAccountRole = user.nulabAccountRole
  val lang: Option[Language] = user.lang
  val timezone: Option[String] = user.timezone
  val disabled: Int = user.disabled
  val mailAddress: String = user.mailAddress
  val icon: Option[String] = user.icon
  val lastLoginTime: Option[ZonedDateTime] = user.lastLoginTime
  val created: ZonedDateTime = user.created
  val updated: ZonedDateTime = user.updated
}
