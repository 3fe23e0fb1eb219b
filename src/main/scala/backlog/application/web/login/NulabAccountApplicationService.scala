/*
 * Runs the Nulab Account sign-in flow for a space: it builds the authentication redirect, handles
 * the provider's callback, and backs the switch-user and connect-with-login screens. Every public
 * method first checks an enablement flag on the context and returns a factory's disabled-style
 * contents without calling the API client or any repository. The callback negotiates with the API
 * client, then looks up the account for the returned nulabId and pairs it with the current login
 * user to pick one of several outcomes. Steps that write run inside futureLocalTx, while the two
 * view methods only get a read-only IO context.
 */
package backlog.application.web.login

import backlog.domain.model.{ SpaceContext, UserContext }
import backlog.domain.model.nulabaccount._
import backlog.domain.model.space.{ AutologinUserRepository, LoginHistoryRepository, UserRepository }
import backlog.support.{ FlagQuery, IOContextProvider, Contexts }
import com.typesafe.scalalogging.LazyLogging

import javax.inject.{ Inject, Singleton }
import scala.concurrent.Future

@Singleton
class NulabAccountApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userRepository: UserRepository,
    loginHistoryRepository: LoginHistoryRepository,
    autologinUserRepository: AutologinUserRepository,
    nulabAccountAPIClient: NulabAccountAPIClient,
    nulabAccountAuthenticateCallbackContentsFactory: NulabAccountAuthenticateCallbackContentsFactory,
    nulabAccountRepository: NulabAccountRepository,
    nulabAccountService: NulabAccountService,
    switchUserContentsFactory: SwitchUserContentsFactory,
    nulabAccountAuthenticateContentsFactory: NulabAccountAuthenticateContentsFactory,
    connectNulabAccountWithLoginContentsFactory: ConnectNulabAccountWithLoginContentsFactory
) extends LazyLogging {

  import contexts._

  def authenticateCallback(command: NulabAccountAuthenticateCallbackCommand)(implicit ctx: SpaceContext): Future[NulabAccountAuthenticateCallbackContents] = {

    logger.debug("callback from nulab account.")

    // Takes the first value of the "url" query parameter. It is None when the parameter is absent
    // or has no values, and it is passed on unchanged to the cancelled, alreadyLogined and login
    // results.
    val url: Option[String] = command.queryString.get("url").flatMap(_.headOption)

    // The licence is checked before the space setting, so a licence without the feature reports
    // notYetOpened even if the space has the feature turned on.
    if (!ctx.licence.nulabAccount) {
      nulabAccountAuthenticateCallbackContentsFactory.notYetOpened
    }
    else if (!ctx.space.useNulabAccount) {
      nulabAccountAuthenticateCallbackContentsFactory.disabled
    }
    else {
      // The whole query string is handed to negotiateCallback, and the reply is one of three
      // outcomes: cancelled, failed with an error, or success carrying the account's identity
      // fields.
      nulabAccountAPIClient.negotiateCallback(command.queryString, ctx.space, ctx.baseUrl).flatMap {
        case LoginCancelled => {
          logger.debug("cancelled Nulab Account signin.")
          // キャンセル時
          nulabAccountAuthenticateCallbackContentsFactory.cancelled(url)
        }

        case LoginFailed(e) => {
          logger.warn("login with Nulab Account failed.", e)
          // ログイン時にエラーが発生したケース
          nulabAccountAuthenticateCallbackContentsFactory.failed(ctx.messages("msg.nulabAccount.failedToLogin"))
        }

        case NegotiationSuccess(nulabId, uniqueId, name, email) => {

          // The lookup and any updates share one local transaction, so the account update and the
          // last-login update in the not-logged-in branch are committed together.
          ioContextProvider.futureLocalTx { implicit io =>
            for {
              optSpecifiedNulabAccount <- nulabAccountService.findWithDeleteDisableUser(ctx.space, nulabId)
              _ = logger.debug(s"nulabAccount:${optSpecifiedNulabAccount}")
              _ = logger.debug(s"loginUser:${ctx.loginUser}")
              // Used only for debug logging. The result is bound to an underscore and does not
              // affect the outcome.
              _ = ctx.loginUser.foreach { user =>
                logger.debug("already logged in to Backlog.")
                logger.debug(s"loginUserNulabAccount:${user.nulabAccount}")
              }

              // Outcomes: if logged in and no account is found, the result is connected when the
              // user already has an account, otherwise confirm. If logged in and an account is
              // found, it is refreshed when it is the user's own, otherwise switchUser. If not
              // logged in and an account is found, the user signs in as its owner. If neither, the
              // result is connect.
              result <- (ctx.loginUser, optSpecifiedNulabAccount) match {

                // ログイン中のユーザーで、認証したヌーラボアカウントがこのスペースで取得できなかった場合
                case (Some(user), None) => {
                  if (user.nulabAccount.isDefined) {
                    nulabAccountAuthenticateCallbackContentsFactory.connected(nulabId)
                  }
                  else {
                    // ログイン画面から遷移したユーザーと別の認証済みヌーラボアカウントが未接続で存在する場合
                    nulabAccountAuthenticateCallbackContentsFactory.confirm(nulabId)
                  }
                }

                // 接続したいヌーラボアカウントとヌーラボアカウントが接続されたユーザーがすでにログインしている場合
                case (Some(user), Some(specifiedNulabAccount)) => {
                  // すでに自分が所有しているヌーラボアカウントと接続しようとした場合は、接続済みメッセージを表示して戻る
                  if (user.nulabAccount.exists(_.id == specifiedNulabAccount.id)) {
                    // Refreshes the unique id, email and name from the negotiation and keeps the
                    // current user as owner. The updated account is not used; alreadyLogined
                    // receives the session user.
                    val modifiedNulabAccount = specifiedNulabAccount.update(Some(uniqueId), Some(email), Some(name), Some(user.id))
                    nulabAccountService.updateNulabAccount(modifiedNulabAccount).flatMap { nulabAccount =>
                      nulabAccountAuthenticateCallbackContentsFactory.alreadyLogined(user, url)
                    }
                  }
                  else {
                    // 他のユーザーが接続済みのヌーラボアカウントで認証された場合はそのユーザーに変更するか確認画面表示
                    nulabAccountAuthenticateCallbackContentsFactory.switchUser(nulabId)
                  }
                }

                case (None, Some(specifiedNulabAccount)) => {
                  for {
                    // The owner is loaded by the userId stored on the account found for nulabId.
                    loginTargetUser <- userRepository.userOfId(specifiedNulabAccount.userId, ctx.space.id, FlagQuery.True)
                    modifiedNulabAccount = specifiedNulabAccount.update(Some(uniqueId), Some(email), Some(name), Some(loginTargetUser.id))
                    updatedNulabAccount <- nulabAccountService.updateNulabAccount(modifiedNulabAccount)
                    user <- userRepository.update(loginTargetUser.updateLastLoginTime())
                    // The flag reads loginTargetUser, the copy from before updateLastLoginTime. It
                    // is true only when that user had no last login time before this sign-in.
                    contents <- nulabAccountAuthenticateCallbackContentsFactory.login(user, url, loginTargetUser.lastLoginTime.isEmpty)
                  } yield contents
                }

                case (None, None) => {
                  logger.debug("not logged in to Backlog yet.")
                  nulabAccountAuthenticateCallbackContentsFactory.connect(nulabId)
                }
              }
            } yield result
          }

        }

      }
    }
  }

  def viewSwitchUser(nulabId: String)(implicit ctx: UserContext): Future[SwitchUserContents] = {
    if (!ctx.isEnableNulabAccount) {
      switchUserContentsFactory.disable
    }
    else {
      // A read-only IO context is enough here because creating the view contents does not write.
      val io = ioContextProvider.readOnly
      switchUserContentsFactory.create(nulabId)(ctx, io, contexts.appOperations)
    }
  }

  def switchUser(nulabId: String)(implicit ctx: UserContext): Future[SwitchUserContents] = {
    if (!ctx.isEnableNulabAccount) {
      switchUserContentsFactory.disable
    }
    else {
      ioContextProvider.futureLocalTx { implicit io =>
        // ヌーラボアカウントオリジナルデータを取得
        for {
          nulabAccountOriginalData <- nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(nulabId)
          // Loaded before the update, so userId below is the owner stored before this switch.
          nulabAccount <- nulabAccountRepository.accountOfNulabId(ctx.space.id, nulabId)
          // Merges the freshly fetched original data into the stored account, passing None and the
          // current user's id.
          modifiedNulabAccount = nulabAccount.updateByOriginalData(nulabAccountOriginalData, None, ctx.user.id)
          _ <- nulabAccountService.updateNulabAccount(modifiedNulabAccount)
          user <- userRepository.userOfId(nulabAccount.userId, ctx.space.id, FlagQuery.True)
          result <- switchUserContentsFactory.switch(user)
        } yield result
      }
    }
  }

  def nulabAccountAuthentication(url: Option[String])(implicit ctx: SpaceContext): Future[NulabAccountAuthenticationContents] = {
    if (!ctx.licence.nulabAccount) {
      nulabAccountAuthenticateContentsFactory.notYetOpened
    }
    else if (!ctx.space.useNulabAccount) {
      nulabAccountAuthenticateContentsFactory.disabled
    }
    else {
      // A health check runs before any URL is built. A false result shows the unavailable message
      // instead of redirecting.
      nulabAccountAPIClient.isOk.flatMap { result =>
        if (result) {
          nulabAccountAuthenticateContentsFactory.available(nulabAccountAPIClient.buildAuthenticationUrl(ctx.space, ctx.baseUrl, url))
        }
        else {
          nulabAccountAuthenticateContentsFactory.unavailable(ctx.messages("msg.nulabAccount.unavailable"))
        }
      }
    }
  }

  def viewConnectNulabAccountWithLogin(nulabId: String)(implicit ctx: SpaceContext): Future[ConnectNulabAccountWithLoginContents] = {
    if (!ctx.isEnableNulabAccount) {
      connectNulabAccountWithLoginContentsFactory.disable
    }
    else {
      val io = ioContextProvider.readOnly
      // Mirrors viewSwitchUser, but it takes a SpaceContext rather than a UserContext.
      connectNulabAccountWithLoginContentsFactory.create(nulabId)(ctx, io, contexts.appOperations)
    }
  }

}
