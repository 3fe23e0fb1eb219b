/*
 * Serves the issue screens and ajax endpoints by checking access, then building view DTOs or
 * running issue updates. Most methods first pass through a userPrivilegeService membership check
 * that resolves the project, issue, comment, wiki or pull request and hands it to a block
 * returning a Future; the result is then wrapped in ProjectResource. Reads build their DTOs with
 * ioContextProvider.readOnly, while writes run inside ioContextProvider.futureLocalTx so every
 * step shares one io context. The methods are split across self-typed traits mixed into
 * IssueApplicationService, which reach the injected collaborators and contexts.appOperations
 * through that self type. Status switches compare the stored updated timestamp with the client's
 * copy before changing anything.
 */
package backlog.application.web.issue

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.application.api.issue.{AddIssueCommand, IssueJson, IssueJsonFactory, UpdateIssueCommand}
import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.error.{ NoUpdateException, StorageLimitException, UnauthorizedOperationException }
import backlog.domain.model.group.{ Group, GroupRepository }
import backlog.domain.model.issue._
import backlog.domain.model.notification.{ NotificationId, NotificationRepository, NotifiedUser, NotifiedUserRepository }
import backlog.domain.model.project.{ ProjectId, ProjectRepository, Status }
import backlog.domain.model.pullrequest.PullRequestId
import backlog.domain.model.space.{ Role, User, UserId, UserRepository }
import backlog.domain.model.temp.TemporaryAttachmentService
import backlog.domain.model.time.Now
import backlog.domain.model.wiki.{ TextRenderingService, WikiId }
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Future

/**
 * Single injected instance combining the port traits below; each trait's self type lets it use
 * these constructor dependencies directly, so a new collaborator added here becomes visible to
 * every port.
 */
@Singleton
case class IssueApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    issueService: IssueService,
    commentService: CommentService,
    textRenderingService: TextRenderingService,
    temporaryAttachmentService: TemporaryAttachmentService,
    issueJsonFactory: IssueJsonFactory,
    viewIssueJsonContentsFactory: ViewIssueJsonContentsFactory,
    addIssueContentsFactory: AddIssueContentsFactory,
    editIssueTemplateDtoFactory: EditIssueTemplateDtoFactory,
    viewIssueContentsFactory: ViewIssueContentsFactory,
    switchStatusTemplateDtoFactory: SwitchStatusTemplateDtoFactory,
    switchStatusResultFactory: SwitchStatusResultFactory,
    attachmentLimitDtoFactory: AttachmentLimitDtoFactory,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository,
    commentRepository: CommentRepository,
    notificationRepository: NotificationRepository,
    notifiedUserRepository: NotifiedUserRepository,
    userRepository: UserRepository,
    groupRepository: GroupRepository
) extends ViewIssuePorts
    with SwitchStatusPorts
    with NotificationPorts
    with ContentPreviewPorts
    with ParentChildIssuePorts
    with ChecklistPorts {
  import contexts.appOperations

  def viewAddIssue(projectKey: String)(implicit ctx: UserContext): Future[ProjectResource[AddIssueContents]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectKey) { project =>
      val io = ioContextProvider.readOnly
      // Factories take the user context, the read-only io and appOperations as an explicit second
      // argument list instead of relying on implicits.
      addIssueContentsFactory.createAddNewIssue(project)(ctx, io, contexts.appOperations)
    }
  def viewAddIssueFromTypetalk(projectKey: String, state: String, summary: String, description: String)(
      implicit ctx: UserContext): Future[ProjectResource[AddIssueContents]] =
    // Builds the add form prefilled from the given state, summary and description strings; the
    // role check is plain membership, as in viewAddIssue.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectKey) { project =>
      val io = ioContextProvider.readOnly
      addIssueContentsFactory.createAddNewIssueFromTypetalk(project, state, summary, description)(ctx, io, contexts.appOperations)
    }

  def viewAddIssueForCopy(projectKey: String, copyIssueId: IssueId)(
      implicit ctx: UserContext): Future[ProjectResource[AddIssueContents]] =
    // Access is checked through copyIssueId, so the resolved project is the copied issue's
    // project, not the one named by projectKey.
    userPrivilegeService.isMemberOfIssueId(copyIssueId) { (project, issue) =>
      val io = ioContextProvider.readOnly
      // The issue to copy must belong to the requested project
      if (project.projectKey == projectKey) {
        addIssueContentsFactory.createCopyIssue(project, issue)(ctx, io, contexts.appOperations)
      } else {
        // A key mismatch fails with an IllegalArgumentException carrying no message, so callers
        // cannot tell it apart from other argument errors by its text.
        Future.failed(new IllegalArgumentException())
      }
    }

  def getEditIssueTemplate(projectId: ProjectId)(
      implicit ctx: UserContext): Future[ProjectResource[EditIssueTemplateDto]] =
    userPrivilegeService.isMemberOfProjectId(projectId) { project =>
      val io = ioContextProvider.readOnly
      editIssueTemplateDtoFactory.create(project)(ctx, io, contexts.appOperations)
    }

  def addIssueAjax(command: AddIssueCommand)(implicit ctx: UserContext): Future[ProjectResource[IssueJson]] =
    // Only these four roles may create issues; membership with any other role is refused before
    // the block runs.
    userPrivilegeService.isMemberOfProjectId(command.projectId,
                                             Seq(Role.Admin, Role.Developer, Role.Reporter, Role.GuestReporter)) {
      project =>
        // Attachment lookup, issue creation and JSON building all share the transactional io, so a
        // failure in any step fails the returned Future.
        ioContextProvider.futureLocalTx { implicit io =>
          for {
            attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId: _*)
            // Creation allows an empty assignee and is flagged as not an import; the creation time
            // is taken from Now when this step runs, not when the request arrived.
            issue <- issueService.addIssue(project,
                                           command,
                                           attachments,
                                           ctx.user,
                                           Now.zonedDateTime,
                                           allowNoAssignee = true,
                                           isImport = false)
            json <- issueJsonFactory.create(issue)
          } yield json
        }
    }

}

private[issue] trait ViewIssuePorts { self: IssueApplicationService =>
  import contexts.appOperations

  def viewIssue(issueKey: String, queryText: Option[String], query: Option[String], flashMessage: Option[String] = None)(
      implicit
      ctx: UserContext): Future[ProjectResource[ViewIssueContents]] =
    userPrivilegeService.isMemberOfIssueIdOrKey(issueKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      viewIssueContentsFactory.create(issue, queryText, query, flashMessage)(ctx, io, contexts.appOperations)
    }

  def viewIssueJson(issueId: IssueId, statusList: List[Status])(
      implicit ctx: UserContext): Future[ProjectResource[ViewIssueJsonContents]] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (project, issue) =>
      val io = ioContextProvider.readOnly
      viewIssueJsonContentsFactory.create(issue, project, statusList)(ctx, io, contexts.appOperations)
    }

  def getIssue(issueIdOrKey: String)(
      implicit ctx: UserContext): Future[ProjectResource[(IssueJson, Option[IssueJson])]] =
    userPrivilegeService.isMemberOfIssueIdOrKey(issueIdOrKey) { (project, issue) =>
      val io = ioContextProvider.readOnly
      for {
        issueJson <- issueJsonFactory.create(issue)(ctx, io, contexts.appOperations)
        // With no parent the second element is None; with a parent, a failed lookup or JSON build
        // fails the whole result rather than falling back to None.
        parentIssue <- issue.parentIssueId match {
          case Some(parentIssueId) =>
            issueRepository
              .issueOfId(parentIssueId, ctx.licence.attribute)(io)
              .flatMap(pi => issueJsonFactory.create(pi)(ctx, io, contexts.appOperations))
              .map(Some(_))
          case None =>
            Future.successful(None)
        }
      } yield (issueJson, parentIssue)
    }

  def getAttachmentLimitAjax(issueId: IssueId)(
      implicit ctx: UserContext): Future[ProjectResource[AttachmentLimitDto]] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (project, issue) =>
      val io = ioContextProvider.readOnly
      // The DTO is built from issueId alone; the resolved issue and project only serve the access
      // check.
      attachmentLimitDtoFactory.create(issueId)(ctx, io, contexts.appOperations)
    }

}

private[issue] trait SwitchStatusPorts { self: IssueApplicationService =>
  import contexts.appOperations

  def switchStatusAddComment(
      issueId: IssueId,
      command: UpdateIssueCommand,
      oldUpdated: ZonedDateTime)(implicit ctx: UserContext): Future[ProjectResource[SwitchStatusResult]] =
    // Only Admin and Developer members may switch status; other roles are rejected before the
    // transaction opens.
    userPrivilegeService.isMemberOfIssueId(issueId, Seq(Role.Admin, Role.Developer)) { (project, oldIssue) =>
      ioContextProvider.futureLocalTx { implicit io =>
        // The issue was changed since the client loaded it
        if (oldIssue.updated != oldUpdated) {
          switchStatusResultFactory.onConflict(oldIssue)
        } else {
          val result =
            for {
              // The project is reloaded from the issue's projectId inside the transaction; this
              // binding shadows the outer project only within the for-comprehension, while the
              // recovery handlers below still use the outer one.
              project     <- projectRepository.projectOfId(oldIssue.projectId)
              attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId: _*)
              (updatedIssue, comment) <- issueService.updateIssue(project,
                                                                  oldIssue,
                                                                  command,
                                                                  attachments,
                                                                  ctx.user,
                                                                  Now.zonedDateTime,
                                                                  allowNoAssignee = true,
                                                                  isImport = false)
              result <- switchStatusResultFactory.onSuccess(updatedIssue, comment)
            } yield result

          // Only the storage-limit and no-change cases become result pages; any other failure,
          // including a conflict raised inside updateIssue, propagates to the caller as a failed
          // Future.
          result.recoverWith {
            case e: StorageLimitException =>
              switchStatusResultFactory.onFailure(
                project,
                Some(ctx.messages("issue.AbstractEditIssueAction.err.noEnoughStorage")))
            case e: NoUpdateException =>
              switchStatusResultFactory.onNoUpdate(oldIssue)
          }
        }
      }
    }

  def switchStatusAddCommentWithValidationError(
      issueId: IssueId,
      flashErrorMessage: Option[String] = None)(implicit ctx: UserContext): Future[ProjectResource[SwitchStatusFailure]] =
    userPrivilegeService.isMemberOfIssueId(issueId, Seq(Role.Admin, Role.Developer)) { (project, oldIssue) =>
      // Performs no update; it renders the failure page with an optional flash message for a
      // request that failed validation earlier.
      val io = ioContextProvider.readOnly
      switchStatusResultFactory.onFailure(project, flashErrorMessage)(ctx, io, contexts.appOperations)
    }

  def switchStatusAjax(issueId: IssueId, command: UpdateIssueCommand, oldUpdated: ZonedDateTime)(
      implicit ctx: UserContext): Future[ProjectResource[IssueJson]] =
    userPrivilegeService.isMemberOfIssueId(issueId, Seq(Role.Admin, Role.Developer)) { (project, oldIssue) =>
      // The issue was changed since the client loaded it
      if (oldIssue.updated != oldUpdated) {
        // Unlike switchStatusAddComment, the timestamp check here happens before any transaction
        // is opened, and a conflict surfaces as a failed Future, not as a result page.
        Future.failed(new IssueUpdateConflictException(""))
      } else {
        ioContextProvider.futureLocalTx { implicit io =>
          for {
            oldProject <- projectRepository.projectOfId(oldIssue.projectId)
            attachments <- temporaryAttachmentService.ownAttachmentsOfIds(command.attachmentId: _*)
            (updatedIssue, _) <- issueService.updateIssue(oldProject,
                                                          oldIssue,
                                                          command,
                                                          attachments,
                                                          ctx.user,
                                                          Now.zonedDateTime,
                                                          allowNoAssignee = true,
                                                          isImport = false)
            // The comment returned by updateIssue is discarded; only the updated issue is turned
            // into JSON.
            json <- issueJsonFactory.create(updatedIssue)
          } yield json
        }
      }
    }

  def getSwitchStatusTemplate(issueId: IssueId)(
      implicit ctx: UserContext): Future[ProjectResource[SwitchStatusTemplateDto]] =
    userPrivilegeService.isMemberOfIssueId(issueId) { (project, issue) =>
      val io = ioContextProvider.readOnly
      // This factory takes only the io context and appOperations, with no user context.
      switchStatusTemplateDtoFactory.create(issue)(io, contexts.appOperations)
    }

}

private[issue] trait NotificationPorts { self: IssueApplicationService =>
  import contexts.appOperations

  def getNotificationUser(projectId: ProjectId, issueId: Option[IssueId])(
      implicit ctx: UserContext): Future[ProjectResource[NotificationUserContents]] =
    // The resolved project is ignored; projectId is used directly for the user lookup.
    userPrivilegeService.isMemberOfProjectId(projectId) { _ =>
      val io = ioContextProvider.readOnly
      for {
        users <- userRepository.allUsersOfProject(projectId)(io)
        // Removes the current user by User equality and keeps only ids, which then restrict each
        // group's members, e.g. project users A, B and the caller C give groups holding at most A
        // and B.
        userIdsWithoutOwn = users.filterNot(_ == ctx.user).map(_.id)
        // Groups come from the whole space, not only the project, and each one is passed through
        // filterMembers with those ids.
        groups <- groupRepository.allGroups(ctx.space.id)(io).map(_.map(_.filterMembers(userIdsWithoutOwn)))
        // With no issueId the participant list is empty rather than a lookup failure; an issue of
        // another project is not found.
        participant <- issueId.map(i => issueRepository.issueOfId(i, false)(io).filter(_.projectId == projectId)
          .flatMap(_ => userRepository.allParticipantsOfIssue(i)(io))).getOrElse(Future.successful(Nil))
      } yield NotificationUserContents(users, groups, participant)
    }

  def addNotify(commentId: CommentId, notifiedUserId: List[UserId])(
      implicit ctx: UserContext): Future[ProjectResource[List[NotifiedUser]]] =
    userPrivilegeService.isMemberOfComment(commentId) { (_, _, comment) =>
      // createdUserId is an Option, so a comment with no recorded creator fails the same way as
      // someone else's comment.
      def isOwnComment(comment: Comment) =
        if (comment.createdUserId.contains(ctx.user.id)) Future.successful(())
        else Future.failed(new UnauthorizedOperationException(""))

      ioContextProvider.futureLocalTx { implicit io =>
        for {
          // Ownership is checked first inside the transaction, so no notification is written when
          // it fails.
          _     <- isOwnComment(comment)
          issue <- issueRepository.issueOfId(comment.issueId, ctx.licence.attribute)
          _     <- commentService.addNotificationOfComment(issue, comment.id, notifiedUserId)
          // Returns every notified user of the comment after the addition, not only the users
          // added by this call.
          notifiedUsers <- notifiedUserRepository.allNotifiedUserOfComment(comment)
        } yield notifiedUsers
      }
    }

  def readCommentNotify(notificationId: NotificationId)(implicit ctx: UserContext): Future[Boolean] = {
    implicit val io = ioContextProvider.get()
    // The read mark is keyed by the current user's id, and the Boolean from the repository is
    // returned unwrapped, with no ProjectResource.
    notificationRepository.markResourceAsRead(ctx.user.id, notificationId)
  }

}

/**
 * Plain result holder: project members, space groups filtered to those members, and the issue's
 * participants (empty when no issue id was given).
 */
case class NotificationUserContents(user: List[User], group: List[Group], participant: List[User])

private[issue] trait ContentPreviewPorts { self: IssueApplicationService =>
  import contexts.appOperations

  /**
   * The one-letter target selects the entity type, e.g. target "w" with targetId 12 renders
   * against WikiId(12); any other letter throws synchronously instead of returning a failed
   * Future, so callers must catch it.
   */
  def contentPreview(target: String, targetId: Int, text: String, checklistEnabled: Boolean)(
      implicit ctx: UserContext): Future[String] =
    target match {
      case "i" =>
        issueContentPreview(IssueId(targetId), text, checklistEnabled)
      case "w" =>
        wikiContentPreview(WikiId(targetId), text)
      case "p" =>
        pullRequestContentPreview(PullRequestId(targetId), text)
      case _ =>
        throw new IllegalArgumentException(s"Illegal target: $target")
    }

  private def issueContentPreview(targetId: IssueId, text: String, checklistEnabled: Boolean)(
      implicit ctx: UserContext): Future[String] = {

    // Rendering runs only after the membership check succeeds; map(_.data) strips the
    // ProjectResource so the caller gets only the rendered string.
    userPrivilegeService.isMemberOfIssueId(targetId) { (project, issue) =>
      Future.successful {
        textRenderingService.renderIssueContent(text, project, targetId, checklistEnabled)
      }
    }.map(_.data)
  }

  private def wikiContentPreview(targetId: WikiId, text: String)(implicit ctx: UserContext): Future[String] =
    // Same pattern as the issue preview, with access checked on the wiki rather than on an issue.
    userPrivilegeService.isMemberOfWiki(targetId) { (project, wiki) =>
      Future.successful {
        textRenderingService.renderWikiContent(text, project, targetId)
      }
    }.map(_.data)

  private def pullRequestContentPreview(targetId: PullRequestId, text: String)(
      implicit ctx: UserContext): Future[String] = {
    userPrivilegeService
      .isMemberOfPullRequest(targetId) { (project, gitRepository, pullRequest) =>
        Future.successful(textRenderingService.renderPullRequestContent(text, project, targetId))
      }
      .map(_.data)
  }

}

private[issue] trait ParentChildIssuePorts { self: IssueApplicationService =>
  import contexts.appOperations
  /**
   * Lists issues of the project that match the parent/child condition and the query text, limited
   * by count and an optional maxId.
   */
  def findIssueByParentChild(projectId: ProjectId,
                             parentChildIssue: ParentChildIssueCondition,
                             query: String,
                             count: Int,
                             maxId: Option[IssueId])(
      implicit ctx: UserContext): Future[ProjectResource[List[IssueJson]]] = {

    // The project is bound implicitly so that it reaches implicit parameter lists inside the
    // block, such as the list form of issueJsonFactory.create.
    userPrivilegeService.isMemberOfProjectId(projectId) { implicit p =>
      implicit val io = ioContextProvider.readOnly
      for {
        // The repository takes maxId before count, which is the reverse of this method's parameter
        // order, so the arguments must not be swapped when editing.
        issues <- issueRepository.allIssuesOfParentChild(ctx.space.id,
                                                         projectId,
                                                         parentChildIssue,
                                                         query,
                                                         maxId,
                                                         count,
                                                         ctx.licence.attribute)
        ij <- issueJsonFactory.create(issues)
      } yield ij
    }
  }

}

private[issue] trait ChecklistPorts { self: IssueApplicationService =>

  import contexts.appOperations

  def changeChecklist(projectId: ProjectId, typeValue: String, id: IssueId, checked: Boolean, index: Int)(
      implicit ctx: UserContext): Future[ProjectResource[(Issue, Comment)]] =
    userPrivilegeService.isMemberOfIssueId(id) { (project, issue) =>
      // The checklist change is computed in memory before the transaction opens, using the
      // formatting rule resolved from the space and configuration; index picks which checklist
      // item gets the checked state.
      val modified = issue.updateChecklist(index, checked, project.resolveTextFormattingRule(ctx.space, ctx.configuration), textRenderingService)
      ioContextProvider.futureLocalTx { implicit io =>
        // This updateIssue overload takes the already modified issue, passes empty lists and None
        // for its other inputs, and asks for many-user notification; its (Issue, Comment) pair is
        // returned unchanged.
        issueService.updateIssue(project, issue, modified, Nil, None, Nil, ctx.user, notifyManyUsers = true, isImport = false)
      }
    }

}
