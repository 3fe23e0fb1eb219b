/*
 * Serves a user's watches on issues. Each operation first passes through a UserPrivilegeService
 * guard and only runs its body inside the guard's callback. The body takes an IO context: readOnly
 * for queries, and get for anything that writes. It then calls UserWatchRepository and converts
 * the results to JSON through UserWatchJsonFactory. Creating and updating a watch run
 * WatchValidator before anything is persisted.
 */
package backlog.application.api.watch

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.error.ValidationException
import backlog.domain.model.project.ProjectRepository
import backlog.domain.model.space.{ Role, UserId }
import backlog.domain.model.watch._
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }

import scala.concurrent.Future

@Singleton
class UserWatchApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  projectRepository: ProjectRepository,
  userWatchRepository: UserWatchRepository,
  userWatchJsonFactory: UserWatchJsonFactory) {

  import contexts.appOperations

  def userWatchOfId(watchId: WatchId)(implicit ctx: UserContext): Future[UserWatchJson] =
    // The guard passes the loaded watch into the block, so no second repository read is needed
    // before building the JSON.
    userPrivilegeService.isUserOfWatch(watchId) { userWatch =>
      implicit val io  = ioContextProvider.readOnly
      userWatchJsonFactory.create(userWatch)
    }

  def allWatchingsOfUser(userId: UserId, query: UserWatchQuery)(
    implicit ctx: UserContext): Future[List[UserWatchJson]] =
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly
      // A user viewing their own watches gets all of them. For another user, the result is
      // narrowed to projects the viewer is related to.
      if (ctx.user.id == userId) {
        // 自分の場合はユーザの全ウォッチを返す
        userWatchRepository.allWatchingsOfUser(userId, query).flatMap { list =>
          userWatchJsonFactory.create(list)
        }
      } else {
        // 他人の場合はその人と共通のプロジェクトのウォッチのみ
        for {
          // Projects are fetched for the viewer (ctx.user.id), not for userId, so only the target
          // user's watches inside the viewer's projects come back.
          projects <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both)
          watchings <- userWatchRepository.watchingsOfUserByProjectIds(userId,
                                                                       projects.map(_.id),
                                                                       query)
          json <- userWatchJsonFactory.create(watchings)
        } yield json
      }
    }

  def addUserWatch(command: AddUserWatchCommand)(
    implicit ctx: UserContext): Future[ProjectResource[UserWatchJson]] = {
    userPrivilegeService
      .isMemberOfIssueIdOrKey(command.issueIdOrKey) { (project, issue) =>
        implicit val io = ioContextProvider.get
        // The watch is built from the issue with the command's note and the current user, but it
        // is not stored until validation succeeds.
        val userWatch = issue.addUserWatch(command.note, ctx.user)
        WatchValidator.validate(userWatch).flatMap {
          case Right(a) =>
            userWatchRepository.add(a).flatMap { userWatch =>
              userWatchJsonFactory.create(userWatch)
            }
          case Left(errors) =>
            // Validation errors become a failed Future carrying ValidationException instead of a
            // value, so callers must handle them as failures.
            Future.failed(ValidationException(errors))
        }
      }
  }

  def countWatchingsOfUser(userId: UserId,
                           alreadyRead: Option[Boolean],
                           resourceAlreadyRead: Option[Boolean])(
    implicit ctx: UserContext): Future[Int] = {
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.readOnly
      // The optional read flags are wrapped in FlagQuery before reaching the repository.
      userWatchRepository.countWatchingsOfUser(userId,
                                               FlagQuery(alreadyRead),
                                               FlagQuery(resourceAlreadyRead))
    }
  }

  def deleteWatch(watchId: WatchId)(implicit ctx: UserContext): Future[Unit] =
    // Unlike userWatchOfId, this check also passes Seq(Role.Admin) to isUserOfWatch.
    userPrivilegeService.isUserOfWatch(watchId, Seq(Role.Admin)) { userWatch =>
      implicit val io = ioContextProvider.get
      userWatchRepository.remove(watchId)
    }

  def updateUserWatch(watchingId: WatchId, command: UpdateUserWatchCommand)(
    implicit ctx: UserContext): Future[UserWatchJson] = {
    implicit val io = ioContextProvider.get
    userPrivilegeService.isUserOfWatch(watchingId, Seq(Role.Admin)) { userWatchIssue =>
      // The command produces a modified copy of the guarded watch, which is validated before the
      // repository update.
      val updated = command.update(userWatchIssue)
      WatchValidator.validate(updated).flatMap {
        case Right(watch) =>
          userWatchRepository.update(watch).flatMap { userWatch =>
            userWatchJsonFactory.create(userWatch)
          }
        case Left(errors) =>
          Future.failed(ValidationException(errors))
      }
    }
  }

  /**
   * Works per user rather than per watch, unlike markAsRead.
   */
  def markAsChecked(userId: UserId)(implicit ctx: UserContext): Future[Unit] =
    userPrivilegeService.isRelatedUser(userId) {
      implicit val io = ioContextProvider.get
      userWatchRepository.markAsChecked(userId)
    }

  def markAsRead(watchId: WatchId)(implicit ctx: UserContext): Future[Unit] =
    // The guarded watch is ignored, and the update goes by watchId alone.
    userPrivilegeService.isUserOfWatch(watchId, Seq(Role.Admin)) { _ =>
      implicit val io = ioContextProvider.get
      userWatchRepository.markAsRead(watchId)
    }

}
