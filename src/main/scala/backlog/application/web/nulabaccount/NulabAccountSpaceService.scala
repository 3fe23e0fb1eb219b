/*
 * Brings a Backlog space in line with the space and member list fetched from Nulab Apps: it
 * renames the space when the names differ, then reconciles the space's users against the remote
 * members. The public update runs everything inside one local IO transaction and loads the space's
 * users. It pairs local and remote records through NulabAccountWrapper, whose equality matches by
 * invitation Nulab ID, or by Nulab ID when either side lacks one. It then applies deletions,
 * additions, role changes and Nulab ID changes in that order. Each private helper handles one kind
 * of change against the user, setting, Nulab account and space repositories.
 */
package backlog.application.web.nulabaccount

import java.util.NoSuchElementException

import backlog.domain.model.SpaceContext
import backlog.domain.model.nulabaccount._
import backlog.domain.model.project.ProjectMemberService
import backlog.domain.model.space._
import backlog.support.{FlagQuery, IOContext}
import backlog.support.{Contexts, IOContextProvider, Random}
import javax.inject.{Inject, Singleton}
import backlog.domain.model.nulabapps.NulabAppsSpaceRepository

import scala.concurrent.Future

/**
 * Singleton service. It keeps no mutable state, so every call works only from its implicit
 * SpaceContext and IOContext.
 */
@Singleton
class NulabAccountSpaceService @Inject()(contexts: Contexts,
                                         ioContextProvider: IOContextProvider,
                                         nulabAccountRepository: NulabAccountRepository,
                                         nulabAccountAPIClient: NulabAccountAPIClient,
                                         userRepository: UserRepository,
                                         userService: UserService,
                                         projectMemberService: ProjectMemberService,
                                         userMailSettingRepository: UserMailSettingRepository,
                                         userSettingRepository: UserSettingRepository,
                                         userOriginalDataRepository: UserOriginalDataRepository,
                                         spaceRepository: SpaceRepository,
                                         nulabAppsSpaceRepository: NulabAppsSpaceRepository) {

  import contexts.appOperations

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Public functions
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  def update(nulabAppsSpaceKey: String)(implicit ctx: SpaceContext): Future[Unit] =
    // All reads and writes of one synchronisation share this IOContext, so the helper methods
    // receive it implicitly.
    ioContextProvider.futureLocalTx { implicit io: IOContext =>
      (for {
        // スペース情報の更新、ユーザーの追加、更新、削除
        nulabAccountSpace <- nulabAccountAPIClient.getSpace(nulabAppsSpaceKey)
        // Only a changed name triggers a rename. If the space has no NulabAppsSpace, the rename
        // fails with IllegalArgumentException, which the recoverWith below does not catch.
        _                 <- if (nulabAccountSpace.name != ctx.space.name) {
                               updateSpaceNameByNulabApps(nulabAccountSpace.name)
                             } else {
                               Future.successful(())
                             }
        (
          backlogUsers,
          accountFromNulabApps,
          toBeDeletedBacklogUser,
          accountFromBacklog,
          removedByNulabApps,
          addedByNulabApps,
          roleUpdatedByNulabApps,
          nulabIdUpdatedByNulabApps
        ) <- userRepository.allUsers(ctx.space.id, FlagQuery.True).map { backlogUsers =>
               // Remote members are wrapped with no Backlog user, so their fields come from the
               // Nulab Apps account.
               val accountFromNulabApps    = nulabAccountSpace.members.map { x =>
                 NulabAccountWrapper(x)
               }
               // Users that have no Nulab account are all deleted, because they cannot be matched
               // against any remote member.
               val toBeDeletedBacklogUser  = backlogUsers.filter(_.nulabAccount.isEmpty)
               // Local users are wrapped with no remote account, so their fields come from the
               // user's own Nulab account record.
               val accountFromBacklog      = backlogUsers.filter(_.nulabAccount.isDefined).map { x =>
                 NulabAccountWrapper(x)
               }
               // diff and intersect use the wrapper's custom equals, so a record counts as present
               // on both sides when its IDs match, even if its role or name differs. For example,
               // local invitation IDs {a, b} against remote {b, c} give removed {a} and added {c}.
               val removedByNulabApps      = accountFromBacklog.diff(accountFromNulabApps)
               val addedByNulabApps        = accountFromNulabApps.diff(accountFromBacklog)
               // Both lists hold wrappers that combine the Backlog user with the remote account,
               // so the update helpers can read the old local state and the new remote values
               // together.
               val roleUpdatedByNulabApps  = roleUpdatedAccounts(accountFromBacklog, accountFromNulabApps)
               val nulabIdUpdatedByNulabApps = nulabIdUpdatedAccounts(accountFromBacklog, accountFromNulabApps)
               (
                 backlogUsers,
                 accountFromNulabApps,
                 toBeDeletedBacklogUser,
                 accountFromBacklog,
                 removedByNulabApps,
                 addedByNulabApps,
                 roleUpdatedByNulabApps,
                 nulabIdUpdatedByNulabApps
               )
             }
        // 通常ユーザーとして登録されたユーザーを削除
        _ <- Future.sequence {
               // map starts every deletion at once, so deletions within a group run concurrently.
               // The groups themselves run one after another because each step in the
               // for-comprehension waits for the previous one.
               toBeDeletedBacklogUser.map { u =>
                 userService.deleteUser(ctx.space, u, ctx.licence, None)
               }
             }
        // Nulabアカウント削除によるユーザー削除
        _ <- Future.sequence {
               removedByNulabApps.map { a =>
                 // These wrappers come from accountFromBacklog, so user is always defined here.
                 removeUserByNulabApps(a)
               }
             }
        // ユーザー追加
        _ <- Future.sequence {
               addedByNulabApps.map { a =>
                 // These wrappers come from the remote list and carry no user, so a new Backlog
                 // user is created for each.
                 addUserByNulabApps(a)
               }
             }
        // ユーザーの権限変更
        _ <- Future.sequence {
               roleUpdatedByNulabApps.map { a =>
                 updateUserRoleByNulabApps(a)
               }
             }
        // NulabIdの更新
        _ <- Future.sequence {
               nulabIdUpdatedByNulabApps.map { a =>
                 updateNulabIdByNulabApps(a)
               }
             }
      } yield {}).recoverWith {
        // Any NoSuchElementException in the chain, such as one from Option.get, ends the update as
        // a success instead of a failure.
        case e: NoSuchElementException =>
          Future.successful(())
      }
    }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Private functions
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Backlogユーザーのリストから、Nulabアカウントのロールの更新対象のリストを取得する。
   */
  private def roleUpdatedAccounts(backlogUsers: List[NulabAccountWrapper],
                                  fromNulabApps: List[NulabAccountWrapper]): List[NulabAccountWrapper] =
    (backlogUsers intersect fromNulabApps).flatMap { c =>
      // The intersect element may come from either list, so the matching entry is looked up again
      // in each list to obtain the local user and the remote account.
      val blgUser   = backlogUsers.find(_.equals(c))
      val nuAccount = fromNulabApps.find(_.equals(c))
      (blgUser, nuAccount) match {
        // The result keeps the local user but takes the remote account. With both present, the
        // wrapper's fields are read from the remote side.
        case (Some(bu), Some(na)) if bu.nulabAccountRole != na.nulabAccountRole =>
          Some(NulabAccountWrapper(bu.user, na.nulabAccount))
        case _                                                                  =>
          None
      }
    }

  private def nulabIdUpdatedAccounts(backlogUsers: List[NulabAccountWrapper],
                                     fromNulabApps: List[NulabAccountWrapper]): List[NulabAccountWrapper] =
    (backlogUsers intersect fromNulabApps).flatMap { c =>
      // The pairing works as in roleUpdatedAccounts. Entries matched by invitation Nulab ID can
      // still differ in nulabId, and only those produce a result.
      val blgUser   = backlogUsers.find(_.equals(c))
      val nuAccount = fromNulabApps.find(_.equals(c))
      (blgUser, nuAccount) match {
        case (Some(bu), Some(na)) if bu.nulabId != na.nulabId =>
          Some(NulabAccountWrapper(bu.user, na.nulabAccount))
        case _                                                =>
          None
      }
    }

  /**
   * 重複しないユーザーIDを生成する。
   */
  private def generateNotDuplicateUserId()(implicit ctx: SpaceContext, io: IOContext): Future[String] = {
    // The recursion has no retry limit. It draws a new 10-character string after each collision
    // until isDuplicateUserId reports false for this space.
    val userId = Random.makeString(10)
    userService.isDuplicateUserId(userId, ctx.space.id).flatMap { duplicated =>
      if (duplicated) generateNotDuplicateUserId() else Future.successful(userId)
    }
  }

  /**
   * Nulabアプリケーションに追加されたアカウントをBacklogのユーザーとして追加する。
   * ユーザーIDは重複しないランダムな値を設定する。
   */
  private def addUserByNulabApps(account: NulabAccountWrapper)(implicit ctx: SpaceContext,
                                                               io: IOContext): Future[Unit] =
    for {
      // The order matters: the user must exist before its settings, original data and Nulab
      // account can reference addedUser.id.
      userId     <- generateNotDuplicateUserId()
      // Userの追加
      addedUser  <- userRepository.add {
                      // The display name falls back to the mail address when the remote account
                      // has no name.
                      ctx.space.addUserWithoutPassword(userId,
                                                       account.name.getOrElse(account.mailAddress),
                                                       account.mailAddress,
                                                       account.role,
                                                       None)
                    }
      // UserMailSettingの追加
      _          <- userMailSettingRepository.add(UserMailSetting.defaultSettings(addedUser.id))
      // UserSettingの追加
      _          <- userSettingRepository.add(UserSetting.defaultSettings(addedUser.id))
      // UserOriginalDataの追加
      _          <- userOriginalDataRepository.add(UserOriginalData.fromUser(addedUser, None))
      // NulabAccountの追加
      addedNulabAccount <- nulabAccountRepository.add {
                             // The record is stored as verified and copies the remote IDs, role
                             // and invitation state.
                             NulabAccount.newNulabAccount(
                               spaceId = ctx.space.id,
                               userId = addedUser.id,
                               verified = true,
                               nulabId = account.nulabId,
                               invitationNulabId = account.invitationNulabId,
                               uniqueId = account.uniqueId,
                               mailAddress = Some(account.mailAddress),
                               name = account.name,
                               role = Some(account.nulabAccountRole),
                               acceptedInvitation = account.acceptedInvitation
                             )
                           }
      // Userの更新
      _          <- userRepository.update(addedUser.updateByNulabAccount(addedNulabAccount))
    } yield ()

  private def nulabAccountRoleToRole(naRole: NulabAccountRole): Role =
    // Only Admin maps to Role.Admin. Every other Nulab account role becomes Role.Developer.
    if (naRole == NulabAccountRole.Admin) Role.Admin else Role.Developer

  /**
   * NulabAccountのスペース名の更新をBacklogに反映させる。
   */
  private def updateSpaceNameByNulabApps(spaceName: String)(implicit ctx: SpaceContext,
                                                            io: IOContext): Future[Unit] =
    // The space is renamed first, then its NulabAppsSpace with the same name.
    for {
      _ <- spaceRepository.update(ctx.space.rename(spaceName))
      _ <- ctx.space.nulabAppsSpace match {
             case Some(nas) => nulabAppsSpaceRepository.update(nas.rename(spaceName))
             case None      =>
               // The throw happens inside the flatMap function, so it becomes a failed Future
               // rather than escaping the call.
               throw new IllegalArgumentException("NulabAppsSpace is not defined. SpaceId:" + ctx.space.id.value)
           }
    } yield {}

  /**
   * Nulabアカウントの権限の更新をBacklogに反映させる。
   * ユーザーのロールは管理者権限の有無が異なる場合のみ更新する。
   *
   * @param account Nulabアプリケーションのアカウント情報
   */
  private def updateUserRoleByNulabApps(account: NulabAccountWrapper)(implicit ctx: SpaceContext,
                                                                      io: IOContext): Future[Unit] = {
    // Callers pass wrappers built in roleUpdatedAccounts, which always carry the local user.
    val blgUser = account.user.get
    val blgNulabAccount = blgUser.nulabAccount
      .getOrElse(throw new IllegalArgumentException("nulabAccount is not defined: " + blgUser))

    // The Nulab account's role is always updated. The Backlog role changes only when admin status
    // flips, as mustUpdateUserRole decides.
    val updatedNulabAccount = blgNulabAccount.updateRole(account.nulabAccountRole)
    nulabAccountRepository.update(updatedNulabAccount).flatMap { _ =>
      if (account.mustUpdateUserRole) {
        userRepository.update(blgUser.update(None, None, None, Some(account.role), None, None)).flatMap { _ =>
          // The new role is always Admin or Developer, so this branch applies when a Developer
          // becomes an Admin.
          if (blgUser.role == Role.Developer && account.role != Role.Developer) {
            // 開発者から他のロールに変更時はプロジェクトリーダー権限を剥奪する
            projectMemberService.removeProjectLeaderPrivilegeOfAll(blgUser)
          } else {
            Future.successful(())
          }
        }
      } else {
        Future.successful(())
      }
    }
  }

  /**
   * Nulab IDの更新をBacklogに反映させる。
   *
   * @param account Nulabアプリケーションのアカウント情報
   */
  private def updateNulabIdByNulabApps(account: NulabAccountWrapper)(implicit ctx: SpaceContext,
                                                                     io: IOContext): Future[NulabAccount] = {
    val blgUser = account.user.get
    val blgNulabAccount = blgUser.nulabAccount
      .getOrElse(throw new IllegalArgumentException("nulabAccount is not defined: " + blgUser))

    // Only nulabId is copied from the remote account. All other fields of the stored record stay
    // as they were.
    val updatedNulabAccount = blgNulabAccount.copy(nulabId = account.nulabAccount.get.nulabId)
    nulabAccountRepository.update(updatedNulabAccount)
  }

  /**
   * Nulabアカウントのアカウントの削除をBacklogに反映させる。
   */
  private def removeUserByNulabApps(account: NulabAccountWrapper)(implicit ctx: SpaceContext,
                                                                  io: IOContext): Future[Unit] = {
    val blgUser = account.user.get
    // The deletion goes through the same userService path as for users without a Nulab account.
    userService.deleteUser(ctx.space, blgUser, ctx.licence, None)
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Inner classes
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * UserとNulabAccountをラップするクラス。
   * User と NulabAccount の少なくともどちらかを持つ。
   */
  private case class NulabAccountWrapper(user: Option[User], nulabAccount: Option[NulabAccountSpaceAccount]) {

    /**
     * Two-step match: for example, invitation IDs Some("x") and Some("x") are equal whatever the
     * nulabIds are, while Some("x") against None falls back to comparing nulabId.
     */
    override def equals(obj: Any): Boolean =
      obj match {
        case o: NulabAccountWrapper =>
          (invitationNulabId, o.invitationNulabId) match {
            case (Some(ti), Some(oi)) => ti == oi
            case _                    => nulabId == o.nulabId
          }
        case _                      => false
      }

    /**
     * Local Admin against remote non-Admin gives true, and so does the reverse. Two differing
     * non-Admin roles give false, so the Backlog role stays unchanged.
     */
    def mustUpdateUserRole: Boolean =
      (user, nulabAccount) match {
        case (Some(u), Some(n)) =>
          val blgRole  = u.nulabAccountRole
          val appsRole = n.role
          (blgRole.isAdmin && !appsRole.isAdmin) || (!blgRole.isAdmin && appsRole.isAdmin)
        case _                  => false
      }

    /**
     * equals と整合させるため固定値を返す。
     */
    override def hashCode(): Int = 0

    /**
     * These fields are computed when the wrapper is built, so a wrapper with neither side defined,
     * or with a local user lacking a Nulab account, throws at construction.
     */
    val (nulabId: String,
         invitationNulabId: Option[String],
         role: Role,
         nulabAccountRole: NulabAccountRole,
         uniqueId: Option[String],
         mailAddress: String,
         name: Option[String],
         acceptedInvitation: Boolean) =
      (user, nulabAccount) match {
        // Local-only wrappers fall back to the user's mail address when the Nulab account record
        // has none.
        case (Some(u), None) =>
          val na = u.nulabAccount.getOrElse(throw new IllegalArgumentException("nulabAccount is not defined: " + u))
          (na.nulabId,
           na.invitationNulabId,
           u.role,
           u.nulabAccountRole,
           na.uniqueId,
           na.mailAddress.getOrElse(u.mailAddress),
           na.name,
           na.acceptedInvitation)
        // Whenever a remote account is present, it wins over the local user, and its role is
        // mapped through nulabAccountRoleToRole.
        case (_, Some(na))   =>
          (na.nulabId,
           na.invitationNulabId,
           nulabAccountRoleToRole(na.role),
           na.role,
           na.uniqueId,
           na.mailAddress,
           na.name,
           na.acceptedInvitation)
        case _               => throw new IllegalArgumentException("user or nulabAccount must be defined")
      }

  }

  private object NulabAccountWrapper {

    /**
     * Wraps a local user, so the user's own Nulab account must be defined.
     */
    def apply(user: User): NulabAccountWrapper = apply(Some(user), None)

    /**
     * Wraps a remote member with no Backlog user attached.
     */
    def apply(nulabAccount: NulabAccountSpaceAccount): NulabAccountWrapper =
      apply(None, Some(nulabAccount))

  }

}
