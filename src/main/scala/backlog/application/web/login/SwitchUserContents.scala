/*
 * Builds the contents for a page that switches to another user, as values of a common marker
 * trait: an enabled page with header, errors, flash messages and the target account's data and
 * user; a disabled page; or a finished switch carrying the user. The factory's create runs four
 * asynchronous lookups one after another, using the context's space and earlier results, while
 * disable and switch wrap fixed values in completed futures.
 */
package backlog.application.web.login

import javax.inject.{Inject, Singleton}

import backlog.application.web.common._
import backlog.domain.model.UserContext
import backlog.domain.model.nulabaccount.{NulabAccountAPIClient, NulabAccountOriginalData, NulabAccountRepository}
import backlog.domain.model.space.{User, UserRepository}
import backlog.support.{IOContext, FlagQuery}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A marker with no members, used as the result type of every factory method.
 */
trait SwitchUserContents

/**
 * Errors and flash messages default to empty instances, so create only supplies the header,
 * account data and user.
 */
case class EnableSwitchUserContents(headerDto: HeaderDto,
                                    errorDto: ErrorDto = ErrorDto(),
                                    flashMessageDto: FlashMessageDto = FlashMessageDto(),
                                    nulabAccountOriginalData: NulabAccountOriginalData,
                                    nulabAccountUser: User) extends SwitchUserContents
    with PageContents
    with Header
    with Errors
    with FlashMessages {
  override val pageCssName: Option[String] = Some("Common")
}

case object DisableSwitchUserContents extends SwitchUserContents with PageContents {
  override val pageCssName: Option[String] = Some("Common")
}

case class SuccessSwitch(user: User) extends SwitchUserContents

@Singleton
class SwitchUserContentsFactory @Inject()(headerDtoFactory: HeaderDtoFactory,
                                          nulabAccountAPIClient: NulabAccountAPIClient,
                                          nulabAccountRepository: NulabAccountRepository,
                                          userRepository: UserRepository
                                         ) {

  def create(nulabId: String)
            (implicit ctx: UserContext, io: IOContext, ex: ExecutionContext): Future[SwitchUserContents] = {
    // Each step starts after the previous future completes; any failed lookup fails the whole
    // future and nothing is built.
    for {
      headerDto <- headerDtoFactory.create()
      nulabAccountOriginalData <- nulabAccountAPIClient.nulabAccountOriginalDataByNulabId(nulabId)
      // The account's userId found here drives the user lookup on the next line.
      nulabAccount <- nulabAccountRepository.accountOfNulabId(ctx.space.id, nulabId)
      nulabAccountUser <- userRepository.userOfId(nulabAccount.userId, ctx.space.id, FlagQuery.True)
    } yield EnableSwitchUserContents(
      headerDto = headerDto,
      nulabAccountOriginalData = nulabAccountOriginalData,
      nulabAccountUser = nulabAccountUser
    )
  }

  def disable(): Future[SwitchUserContents] = {
    Future.successful(DisableSwitchUserContents)
  }

  def switch(user: User): Future[SwitchUserContents] = {
    Future.successful(SuccessSwitch(user))
  }

}
