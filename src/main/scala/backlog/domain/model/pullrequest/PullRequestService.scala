/*
 * Creates and updates pull requests, adds their comments and deletes their attachments.
 * PullRequestEvents holds the steps the services chain, each write running them in order as one
 * for-comprehension: the summary, the linked issue and the member ids are checked first, then the
 * record is stored, then the caller's temporary attachments become the pull request's, and last
 * the activity is stored, each notified user gets an entry and a notification, and the webhook is
 * queued. Each step waits on the one before, so a failed check fails the Future before that method
 * calls any repository write.
 */
package backlog.domain.model.pullrequest

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ ProjectActivity, ProjectActivityRepository }
import backlog.domain.model.error.{ NoUpdateException, StorageLimitException, ValidationError, ValidationException }
import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{ AttachmentRepository, Issue, IssueEvents, IssueId, IssueRepository }
import backlog.domain.model.job.JobService
import backlog.domain.model.notification._
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.domain.model.space.{ DiskUsageRepository, DiskUsageType, User, UserId }
import backlog.domain.model.temp.{ TemporaryAttachmentId, TemporaryAttachmentRepository, TemporaryAttachmentService }
import backlog.domain.model.time.Now
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/**
 * What every change of a pull request brings along, as for issues: the attachments, its activity,
 * the notified users and their notifications, and the webhook.
 */
@Singleton
class PullRequestEvents @Inject() (
    issueEvents: IssueEvents,
    issueRepository: IssueRepository,
    temporaryAttachmentService: TemporaryAttachmentService,
    temporaryAttachmentRepository: TemporaryAttachmentRepository,
    attachmentRepository: AttachmentRepository,
    pullRequestAttachmentRepository: PullRequestAttachmentRepository,
    fileRepository: PullRequestAttachmentFileRepository,
    diskUsageRepository: DiskUsageRepository,
    projectActivityRepository: ProjectActivityRepository,
    notifiedUserRepository: NotifiedUserRepository,
    notificationRepository: NotificationRepository,
    jobService: JobService
) {

  /**
   * Hands the ids and field, the request field name the callers pass (assigneeId or
   * notifiedUserId), on to the issue events' member lookup.
   */
  def members(projectId: ProjectId, ids: List[UserId], field: String)(implicit io: IOContext, ec: ExecutionContext): Future[List[User]] =
    issueEvents.members(projectId, ids, field)

  /**
   * Whitespace counts as empty, since "  " trims to "". The check runs on the built pull request,
   * so an update is tested on its summary after the command is applied.
   */
  def checkSummary(pullRequest: PullRequest): Future[Unit] =
    if (pullRequest.summary.trim.isEmpty) Future.failed(ValidationException(List(ValidationError("summary", "err.required.summary"))))
    else Future.successful(())

  /** The issue of the project the id names; another project's or a missing one is an error. */
  def issue(projectId: ProjectId, issueId: Option[IssueId])(implicit io: IOContext, ec: ExecutionContext): Future[Option[Issue]] =
    // No issue id gives a successful None without any lookup.
    issueId.fold(Future.successful(Option.empty[Issue])) { id =>
      // Future.filter fails with NoSuchElementException when the issue belongs to another project,
      // and the recoverWith turns that into a validation error on issueId.
      issueRepository.issueOfId(id, false).filter(_.projectId == projectId).map(Option(_)).recoverWith {
        // Other failures of the lookup pass through unchanged.
        case _: NoSuchElementException => Future.failed(ValidationException(List(ValidationError("issueId", "err.invalid.issueId"))))
      }
    }

  /** Turns the caller's temporary attachments into the pull request's, within the licence's storage; the temporary ones go. */
  def attach(repository: GitRepository, pullRequest: PullRequest, ids: List[TemporaryAttachmentId])(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[PullRequestAttachment]] =
    temporaryAttachmentService.ownAttachmentsOfIds(ids).flatMap { temporaries =>
      // Sums the sizes of every issue attachment and every pull request attachment in both
      // repositories, not only this project's.
      val used = attachmentRepository.attachments.all.map(_.size).sum + pullRequestAttachmentRepository.attachments.all.map(_.size).sum
      // The limit is checked only when something is to be attached. With 900 bytes used and
      // temporaries of 50 and 70, it checks 1020, and a false result fails with
      // StorageLimitException before anything is moved. An empty list skips the check and yields
      // Nil.
      if (temporaries.nonEmpty && !ctx.licence.checkAttachmentLimit(used + temporaries.map(_.size.toLong).sum)) Future.failed(new StorageLimitException)
      else
        // Future.traverse runs this for each temporary and keeps the results in input order.
        Future.traverse(temporaries) { t =>
          // Counts the file's bytes against the project's file usage and drops the temporary
          // attachment before the new record is written.
          diskUsageRepository.addUsage(pullRequest.projectId, DiskUsageType.TypeFile, t.size.toLong)
          temporaryAttachmentRepository.remove(t.id)
          for {
            a <- pullRequestAttachmentRepository.add(
              PullRequestAttachment(PullRequestAttachmentId(0), pullRequest.id, t.filename, t.size.toLong, Some(ctx.user.id), Now.zonedDateTime))
            // The file goes under a, the record the repository returned, not the one built above.
            // A temporary without content is written as zero bytes while the record keeps t.size.
            _ <- fileRepository.add(a, ctx.space.id, pullRequest.projectId, repository.id, t.content.getOrElse(Array.emptyByteArray))
          } yield a
        }
    }

  /** Stores the activity, notifies the users under the resource name (comment: the one they are notified of), and queues the webhook. */
  def record(activity: ProjectActivity, pullRequest: PullRequest, comment: Option[PullRequestComment], notified: List[User])(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    // The activity is stored first so that its stored id can go on every notified-user entry and
    // notification.
    projectActivityRepository.add(activity).flatMap { stored =>
      // Without a comment the resource is a path built from the project and pull request ids. With
      // one, it is the name NotifiedResourceName builds for that comment.
      val resource = comment.fold(s"project/${pullRequest.projectId}/pullRequest/${pullRequest.id}")(c =>
        NotifiedResourceName.resourceNameOfPullRequestComment(pullRequest.projectId, pullRequest.id, c.id))
      // An empty list writes no entries but still queues the webhook.
      Future.traverse(notified) { user =>
        for {
          // The notified-user entry carries the resource only for a comment, and None for a change
          // without one.
          _ <- notifiedUserRepository.add(NotifiedUser(user, Some(stored.id), comment.map(_ => resource)))
          // Each notification carries the resource, the pull request id and, when present, the
          // comment id, with ctx.user as sender and both read flags false.
          _ <- notificationRepository.add(Notification(NotificationId(0), user.id, stored.id, pullRequest.projectId, None, None, Some(pullRequest.id),
            comment.map(_.id), ctx.user.id, resource, alreadyRead = false, resourceAlreadyRead = false, Now.zonedDateTime))
        } yield ()
      }.map { _ =>
        // Queued only after every user's entries succeed. One failure fails the traverse, which
        // skips the webhook.
        jobService.queueRequestWebhookJob(stored)
        stored
      }
    }
}

/**
 * Each method checks first, then stores, then attaches, then records, through PullRequestEvents.
 */
@Singleton
class PullRequestService @Inject() (
    pullRequestRepository: PullRequestRepository,
    pullRequestCommentRepository: PullRequestCommentRepository,
    pullRequestAttachmentRepository: PullRequestAttachmentRepository,
    fileRepository: PullRequestAttachmentFileRepository,
    diskUsageRepository: DiskUsageRepository,
    events: PullRequestEvents
) {

  /** Adds the pull request under the repository's next number. */
  def addPullRequest(project: Project, repository: GitRepository, command: AddPullRequestCommand)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[PullRequest] = {
    // nextNumber is read while the request is built, before any check runs.
    val pullRequest = PullRequest.create(project.id, repository.id, pullRequestRepository.nextNumber(repository.id), command.summary,
      command.description, command.base, command.branch, command.issueId, command.assigneeId, createdUser = Some(ctx.user))
    for {
      _        <- events.checkSummary(pullRequest)
      // The issue found is discarded; only the check matters here.
      _        <- events.issue(project.id, command.issueId)
      _        <- events.members(project.id, command.assigneeId.toList, "assigneeId")
      notified <- events.members(project.id, command.notifiedUserId, "notifiedUserId")
      // Later steps use added, the value the repository returned.
      added    <- pullRequestRepository.add(pullRequest)
      _        <- events.attach(repository, added, command.attachmentId)
      _        <- events.record(ProjectActivity.pullRequestCreated(repository, added, Some(notified)), added, None, notified)
    } yield added
  }

  /** Applies the command and writes its comment with one change entry per changed field. */
  def updatePullRequest(project: Project, repository: GitRepository, oldPullRequest: PullRequest, command: UpdatePullRequestCommand)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[PullRequest] = {
    // command.issueId and command.assigneeId are nested options, hence the flatten below. The
    // checks see only the inner value, so an outer None or a Some(None) skips them.
    val pullRequest = oldPullRequest.update(command.summary, command.description, command.issueId, command.assigneeId, Some(ctx.user))
    val comment     = PullRequestComment.pullRequestUpdatedComment(oldPullRequest, None, pullRequest, None, command.comment)
    // Fails only when there is no field change, no comment text, no attachment and no one to
    // notify. A command that only names users to notify still goes through, with an empty change
    // log.
    if (comment.changeLog.isEmpty && comment.content.isEmpty && command.attachmentId.isEmpty && command.notifiedUserId.isEmpty)
      Future.failed(new NoUpdateException)
    else
      for {
        _        <- events.checkSummary(pullRequest)
        _        <- events.issue(project.id, command.issueId.flatten)
        _        <- events.members(project.id, command.assigneeId.flatten.toList, "assigneeId")
        notified <- events.members(project.id, command.notifiedUserId, "notifiedUserId")
        // The pull request is stored before its comment, and stored is what the later steps use.
        stored   <- pullRequestRepository.update(pullRequest)
        added    <- pullRequestCommentRepository.add(comment)
        _        <- events.attach(repository, stored, command.attachmentId)
        // Passing the added comment makes the notifications point at the comment rather than at
        // the pull request.
        _        <- events.record(ProjectActivity.pullRequestUpdated(repository, oldPullRequest, stored, Some(notified), added), stored, Some(added),
          notified)
      } yield stored
  }

  /** Removes the attachment and its file. */
  def deleteAttachmentOfId(project: Project, repository: GitRepository, pullRequest: PullRequest, attachmentId: PullRequestAttachmentId)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      attachment <- pullRequestAttachmentRepository.attachmentOfId(pullRequest.id, attachmentId)
      _          <- fileRepository.remove(attachment, ctx.space.id, project.id, repository.id)
      // A negative delta takes the bytes back, so 120 used minus a 50-byte attachment leaves 70.
      _          <- diskUsageRepository.addUsage(project.id, DiskUsageType.TypeFile, -attachment.size)
      // The record goes last, after its file and its usage.
      _          <- pullRequestAttachmentRepository.remove(attachment.id)
    } yield ()
}

@Singleton
class PullRequestCommentService @Inject() (pullRequestCommentRepository: PullRequestCommentRepository, events: PullRequestEvents) {

  /** Adds the comment by the caller with its attachments, and notifies the listed project members. */
  def addPullRequestComment(project: Project, repository: GitRepository, pullRequest: PullRequest, content: String, notifiedUserId: List[UserId],
                            attachmentId: List[TemporaryAttachmentId])(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[PullRequestComment] =
    // A comment needs text or at least one attachment. "  " alone fails on content, but "  " with
    // one attachment is stored with blank content.
    if (content.trim.isEmpty && attachmentId.isEmpty) Future.failed(ValidationException(List(ValidationError("content", "err.required.content"))))
    else
      for {
        notified <- events.members(project.id, notifiedUserId, "notifiedUserId")
        comment  <- pullRequestCommentRepository.add(PullRequestComment.create(pullRequest.id, content, Some(ctx.user)))
        // The attachments go to the pull request, not the comment, since attach takes the pull
        // request.
        _        <- events.attach(repository, pullRequest, attachmentId)
        _        <- events.record(ProjectActivity.pullRequestCommented(repository, pullRequest, Some(notified), comment), pullRequest, Some(comment),
          notified)
      } yield comment
}
