/*
 * Application-layer entry points for issues, each wrapping its work in a UserPrivilegeService
 * check that resolves the project or issue from the request and hands it to the block. Read paths
 * use a read-only IO context and pass repository results through the JSON factories. Write paths
 * run in ioContextProvider.futureLocalTx, and every step in their for-comprehension shares the one
 * implicit io. The implicit appOperations from contexts is passed explicitly, along with ctx and
 * io, to every factory and service that takes it.
 */
package backlog.application.api.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.issue._
import backlog.domain.model.space.{Role, UserRepository, UserRecentlyViewedService}
import backlog.domain.model.project.{UserRecentProjectRepository, ProjectRepository}
import backlog.domain.model.temp.TemporaryAttachmentService
import backlog.domain.model.time.Now
import backlog.support.{IOContextProvider, Contexts, FlagQuery}
import backlog.support.OffsetPagination

import scala.concurrent.Future

@Singleton
class IssueApplicationService @Inject() (contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService,
  issueService: IssueService,
  userRecentlyViewedService: UserRecentlyViewedService,
  temporaryAttachmentService: TemporaryAttachmentService,
  projectRepository: ProjectRepository,
  issueRepository: IssueRepository,
  userRepository: UserRepository,
  userRecentIssueRepository: UserRecentIssueRepository,
  userRecentProjectRepository: UserRecentProjectRepository,
  issueJsonFactory: IssueJsonFactory,
  userRecentIssueJsonFactory: UserRecentIssueJsonFactory) {

  import contexts.appOperations

  /**
   * Passes no role list, so the privilege service's default applies; the resolved project is
   * ignored and only the issue is rendered.
   */
  def issueOfIdOrKey(issueIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      issueJsonFactory.create(issue)(ctx, io, appOperations)
    }
  }

  /**
   * hasRole() takes no arguments here; the search is scoped by the caller's space, licence and
   * user id, and the same read-only io is reused for the JSON conversion.
   */
  def allIssuesOfQuery(query: FindIssueQuery)(implicit ctx: UserContext): Future[List[IssueJson]] = {
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      issueRepository.allIssuesOfQuery(query)(ctx.space, ctx.licence, ctx.user.id, io).flatMap { list =>
        issueJsonFactory.create(list)(ctx, io, appOperations)
      }
    }
  }

  /**
   * Applies the same scoping as allIssuesOfQuery but returns only the count, so a caller pairing
   * them for paging should pass the same query.
   */
  def countIssuesOfQuery(query: FindIssueQuery)(implicit ctx: UserContext): Future[Int] = {
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      issueRepository.countIssuesOfQuery(query)(ctx.space, ctx.licence, ctx.user.id, io)
    }
  }

  /**
   * Reads only the current user's history, windowed by the given offset pagination.
   */
  def recentlyViewedIssues(pagination: OffsetPagination)(implicit ctx: UserContext): Future[List[UserRecentIssueJson]] = {
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly
      userRecentIssueRepository.recentlyViewedIssues(ctx.user.id, pagination)(io).flatMap { list =>
        userRecentIssueJsonFactory.create(list)(ctx, io, appOperations)
      }
    }
  }

  /**
   * Returns Future[_], so callers can only wait for completion; the write runs inside a local
   * transaction.
   */
  def addRecentlyViewedIssue(issueIdOrKey: String)(implicit ctx: UserContext): Future[_] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      ioContextProvider.futureLocalTx { implicit io =>
        userRecentlyViewedService.addRecentlyViewedIssue(issue)(ctx, io, appOperations)
      }
    }
  }

  /**
   * Allows four roles, including GuestReporter; attachments are loaded before the issue is created
   * so they can be attached, created is stamped with the current time, and importFlag is false.
   */
  def addIssue(command: AddIssueCommand, sendMail: Boolean = false)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] = {
    userPrivilegeService.isMemberOfProjectId(command.projectId, Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) { project =>
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          temporaryAttachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId)(ctx, io, appOperations)
          issue <- issueService.addIssue(project, command, temporaryAttachments,
            createdUser = ctx.user,created = Now.zonedDateTime, sendMail = sendMail, importFlag = false)(ctx, io, appOperations)
          json <- issueJsonFactory.create(issue)(ctx, io, appOperations)
        } yield json
      }
    }
  }

  /**
   * Restricted to Admin; created and the creating user may come from the command, e.g.
   * createdUserId None makes ctx.user the creator and created None uses the current time.
   */
  def importIssue(command: ImportIssueCommand)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] = {
    userPrivilegeService.isMemberOfProjectId(command.projectId, Seq(Role.Admin)) { project =>
      ioContextProvider.futureLocalTx { implicit io =>
        val created = command.created.getOrElse(Now.zonedDateTime)
        for {
          // falls back to the current user when the given user cannot be loaded
          createdUser <- command.createdUserId.map { id =>
            // The recover catches any failure, not just a missing user, and falls back to
            // ctx.user; FlagQuery.Both is passed to the lookup.
            userRepository.userOfId(id)(ctx.space.id, FlagQuery.Both, io).recover { case _ => ctx.user }
          }.getOrElse(Future.successful(ctx.user))
          attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId)(ctx, io, appOperations)
          issue <- issueService.addIssue(project, command, attachments,
            createdUser = createdUser, created = created, sendMail = false, importFlag = true)(ctx, io, appOperations)
          json <- issueJsonFactory.create(issue)(ctx, io, appOperations)
        } yield json
      }
    }
  }

  /**
   * Admin and Developer may update; unlike addIssue, sendMail is fixed to true.
   */
  def updateIssue(issueIdOrKey: String, command: UpdateIssueCommand)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin, Role.Developer)) { (project, oldIssue) =>
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          // Reloads the project by the issue's projectId, shadowing the project given by the
          // privilege check.
          project <- projectRepository.projectOfId(oldIssue.projectId)
          attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId)(ctx, io, appOperations)
          (updatedIssue, _) <- issueService.updateIssue(project, oldIssue, command, attachments,
            user = ctx.user, updated = Now.zonedDateTime, sendMail = true, importFlag = false)(ctx, io, appOperations)
          // Only the updated issue from the pair returned by updateIssue is rendered; the second
          // element is discarded.
          json <- issueJsonFactory.create(updatedIssue)(ctx, io, appOperations)
        } yield json
      }
    }
  }

  /**
   * Admin-only import variant: the timestamp and acting user come from the command when present,
   * mail is off and importFlag is true.
   */
  def updateImportIssue(issueIdOrKey: String, command: UpdateImportIssueCommand)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin)) { (project, oldIssue) =>
      ioContextProvider.futureLocalTx { implicit io =>
        val updated = command.updated.getOrElse(Now.zonedDateTime)
        for {
          // falls back to the current user when the given user cannot be loaded
          updatedUser <- command.updatedUserId.map { id =>
            userRepository.userOfId(id)(ctx.space.id, FlagQuery.Both, io).recover { case _ => ctx.user }
          }.getOrElse(Future.successful(ctx.user))
          project <- projectRepository.projectOfId(oldIssue.projectId)
          attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId)(ctx, io, appOperations)
          (updatedIssue, _) <- issueService.updateIssue(project, oldIssue, command, attachments,
            user = updatedUser, updated = updated, sendMail = false, importFlag = true)(ctx, io, appOperations)
          json <- issueJsonFactory.create(updatedIssue)(ctx, io, appOperations)
        } yield json
      }
    }
  }

  /**
   * Allowed for Admin, and projectLeader = true is also passed to the privilege check; nothing is
   * converted to JSON, so the result type is left as ProjectResource[_].
   */
  def deleteIssue(issueIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[_]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey, Seq(Role.Admin), projectLeader = true) { (project, issue) =>
      ioContextProvider.futureLocalTx { implicit io =>
        issueService.deleteIssue(ctx.space, issue, ctx.baseUrl, ctx.user.id, ctx.licence)
      }
    }
  }
}
