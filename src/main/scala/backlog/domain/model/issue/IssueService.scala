/*
 * Carries out issue creation, update and deletion, comment changes and attachment removal,
 * together with their side effects. The flows run check and members before their first write, then
 * store the issue, custom field values, attachments and comment, and record a ProjectActivity with
 * notifications through IssueEvents.record. Where a flow announces or queues jobs, it does so in
 * the yield, after every future has succeeded, so indexing, webhooks and mail follow stored data.
 * A failure partway through leaves the earlier writes in place.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.application.job.{ DeleteSolrIssueIndexJob, UnIndexingIssueJob }
import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ ProjectActivity, ProjectActivityRepository }
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.value._
import backlog.domain.model.error.{ NoUpdateException, StorageLimitException, ValidationError, ValidationException }
import backlog.domain.model.job.JobService
import backlog.domain.model.licence.Licence
import backlog.domain.model.mail.MailService
import backlog.domain.model.notification._
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.domain.model.temp.{ TemporaryAttachment, TemporaryAttachmentRepository }
import backlog.domain.model.time.Now
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

/**
 * What every change of an issue brings along: its activity, the notified users and their
 * notifications, the attachments, the index job and the mail.
 */
@Singleton
class IssueEvents @Inject() (
    projectActivityRepository: ProjectActivityRepository,
    notifiedUserRepository: NotifiedUserRepository,
    notificationRepository: NotificationRepository,
    attachmentRepository: AttachmentRepository,
    diskUsageRepository: DiskUsageRepository,
    temporaryAttachmentRepository: TemporaryAttachmentRepository,
    projectUserRepository: ProjectUserRepository,
    jobService: JobService,
    mailService: MailService
) {

  /** The project members among ids, or a ValidationException naming the field. */
  def members(projectId: ProjectId, ids: List[UserId], field: String)(implicit io: IOContext, ec: ExecutionContext): Future[List[User]] =
    // Int.MaxValue asks for every user of the project; only the embedded User of each entry is
    // used.
    projectUserRepository.allProjectUsersOfProjectOrderByActive(projectId, Int.MaxValue).flatMap { all =>
      // Duplicates are removed and the order follows ids; ids that are not members drop out.
      val users = ids.distinct.flatMap(id => all.find(_.user.id == id).map(_.user))
      // With ids 3, 3, 7 and only 3 a member, one user stands against two distinct ids and the
      // future fails; an empty list succeeds with Nil.
      if (users.size == ids.distinct.size) Future.successful(users)
      else Future.failed(ValidationException(List(ValidationError(field, "err.invalid.notMember"))))
    }

  /** Turns the temporary attachments into the issue's, within the licence's storage; the temporary ones go. */
  def attach(issue: Issue, temporaries: List[TemporaryAttachment], licence: Licence, by: UserId)(
      implicit io: IOContext, ec: ExecutionContext): Future[List[Attachment]] =
    // With no temporaries, the storage check is skipped entirely.
    if (temporaries.isEmpty) Future.successful(Nil)
    else {
      // used sums every attachment in the table, across all projects and spaces, not just this
      // issue's.
      val used = attachmentRepository.attachments.all.map(_.size).sum
      // The limit check covers existing and incoming bytes together, so one failed check rejects
      // the whole batch before anything is written.
      if (!licence.checkAttachmentLimit(used + temporaries.map(_.size.toLong).sum)) Future.failed(new StorageLimitException)
      else
        // For each temporary, the disk usage is added, the temporary removed and the attachment
        // stored; only the futures of the adds are collected, and the results of the other two
        // calls are discarded.
        Future.traverse(temporaries) { t =>
          diskUsageRepository.addUsage(issue.projectId, DiskUsageType.TypeFile, t.size.toLong)
          temporaryAttachmentRepository.remove(t.id)
          // A temporary without content is stored with an empty byte array, while the recorded
          // size is still the temporary's size field.
          attachmentRepository.add(Attachment(AttachmentId(0), issue.id, issue.projectId, t.filename, t.size.toLong, Some(by), Now.zonedDateTime),
            t.content.getOrElse(Array.emptyByteArray))
        }
    }

  /** Stores the activity and notifies the users of it under the resource name; comment: the one they are notified of. */
  def record(activity: ProjectActivity, issue: Issue, comment: Option[Comment], notified: List[User], sender: UserId)(
      implicit io: IOContext, ec: ExecutionContext): Future[ProjectActivity] =
    // The activity is stored first because its id goes into every NotifiedUser and Notification.
    projectActivityRepository.add(activity).flatMap { stored =>
      // With a comment, the resource name points at the comment; otherwise it points at the issue.
      val resource = comment.fold(NotifiedResourceName.resourceNameOfIssue(issue.projectId, issue.id))(c =>
        NotifiedResourceName.resourceNameOfComment(issue.projectId, issue.id, c.id))
      Future.traverse(notified) { user =>
        for {
          // The NotifiedUser carries the resource name only when there is a comment.
          _ <- notifiedUserRepository.add(
            NotifiedUser(user, Some(stored.id), comment.map(_ => resource)))
          // NotificationId(0) until stored, and each notification starts unread.
          _ <- notificationRepository.add(Notification(NotificationId(0), user.id, stored.id, issue.projectId, Some(issue.id), comment.map(_.id),
            None, None, sender, resource, alreadyRead = false, resourceAlreadyRead = false, Now.zonedDateTime))
        } yield ()
      }.map(_ => stored)
    }

  /** Queues the re-indexing and the webhooks, and mails the users other than the sender. */
  def announce(activity: ProjectActivity, issue: Issue, comment: Option[Comment], mailTo: List[User], sendMail: Boolean)(
      implicit ctx: UserContext): Unit = {
    // Indexing and webhook jobs are queued whatever sendMail says.
    jobService.queueIndexingIssueJob(issue.id)
    jobService.queueRequestWebhookJob(activity)
    // Duplicates are dropped and the acting user is never mailed; if no one is left, no mail is
    // sent even when sendMail is set.
    val to = mailTo.distinct.filterNot(_.id == ctx.user.id)
    if (sendMail && to.nonEmpty) mailService.sendIssueMail(issue, comment, to)
  }
}

@Singleton
class IssueService @Inject() (
    issueRepository: IssueRepository,
    commentRepository: CommentRepository,
    issueTypeRepository: IssueTypeRepository,
    categoryRepository: CategoryRepository,
    versionRepository: VersionRepository,
    userRepository: UserRepository,
    customFieldRepository: CustomFieldRepository,
    customFieldValueRepository: CustomFieldValueRepository,
    jobService: JobService,
    events: IssueEvents,
    userRecentIssueRepository: UserRecentIssueRepository,
    userWatchRepository: backlog.domain.model.watch.UserWatchRepository,
    notificationRepository: NotificationRepository,
    pullRequestRepository: backlog.domain.model.pullrequest.PullRequestRepository
) {

  private def error(field: String, key: String) = Some(ValidationError(field, key))

  /** The errors of the issue's own fields against its project. */
  private def check(issue: Issue)(implicit io: IOContext, ec: ExecutionContext): Future[Unit] =
    // The lookups run in sequence; the assignee and parent checks fail the future on their own,
    // before the listed errors are gathered.
    for {
      types      <- issueTypeRepository.allIssueTypesOfProjectId(issue.projectId)
      categories <- categoryRepository.allCategoriesOfProjectId(issue.projectId)
      versions   <- versionRepository.allVersionsOfProjectId(issue.projectId)
      // A non-member assignee fails with a ValidationException on assigneeId.
      _          <- issue.assigneeId.fold(Future.successful(List.empty[User]))(id => events.members(issue.projectId, List(id), "assigneeId"))
      // A deleted or missing parent fails with issueOfId's error, not a ValidationError.
      parent     <- issue.parentIssueId.fold(Future.successful(Option.empty[Issue]))(id => issueRepository.issueOfId(id, withDeleted = false).map(Some(_)))
      // All field errors are gathered and reported together: the summary must be non-blank and at
      // most 255 characters, versions and milestones are checked against one list, and a parent
      // must be in the same project and not the issue itself.
      errors = List(
        if (issue.summary.trim.isEmpty) error("summary", "err.required.summary")
        else if (issue.summary.length > 255) Some(ValidationError("summary", "err.stringlength.summary", Seq(1, 255)))
        else None,
        if (types.exists(_.id == issue.issueTypeId)) None else error("issueTypeId", "err.invalid.issueTypeId"),
        if (issue.categoryIds.forall(id => categories.exists(_.id == id))) None else error("categoryId", "err.invalid.categoryId"),
        if ((issue.versionIds ++ issue.milestoneIds).forall(id => versions.exists(_.id == id))) None else error("versionId", "err.invalid.versionId"),
        if (parent.forall(p => p.projectId == issue.projectId && p.id != issue.id)) None else error("parentIssueId", "err.invalid.parentIssueId")
      ).flatten
      // Fails with every gathered error at once.
      _ <- if (errors.isEmpty) Future.successful(()) else Future.failed(ValidationException(errors))
    } yield ()

  /** The values of the parameters; a value that does not fit its field, or a missing required one, is an error. */
  private def values(issue: Issue, parameters: List[CustomFieldParameter], licence: Licence, keep: List[CustomFieldId])(
      implicit io: IOContext, ec: ExecutionContext): Future[List[CustomFieldValue]] =
    // Without the licence's attribute flag, custom field parameters are ignored and nothing is
    // stored.
    if (!licence.attribute) Future.successful(Nil)
    else
      customFieldRepository.allCustomFieldOfProject(issue.projectId).flatMap { fields =>
        // A field with no applicable issue types applies to every type.
        val applicable = fields.filter(f => f.applicableIssueTypes.isEmpty || f.applicableIssueTypes.contains(issue.issueTypeId))
        val parsed = parameters.map { p =>
          // A parameter whose field is not applicable, or whose value makes valueOf throw (bad
          // number, date or item id, out of range, too many items, an unmatched field class),
          // becomes an invalid-field error.
          applicable.find(_.id == p.customFieldId).flatMap(f => Try(valueOf(issue.id, f, p)).toOption) match {
            case Some(v) => Right(v)
            case None    => Left(ValidationError(s"customField_${p.customFieldId}", "err.invalid.customField"))
          }
        }
        // keep holds the fields that already have stored values, so an update need not resend
        // them; addIssue passes Nil, so a new issue must carry every required applicable field.
        val missing = applicable.filter(f => f.required && !keep.contains(f.id) && !parameters.exists(_.customFieldId == f.id))
        val errors  = parsed.collect { case Left(e) => e } ++ missing.map(f => ValidationError(s"customField_${f.id}", "err.required.customField"))
        // Invalid and missing errors are reported together, and values are returned only when
        // there are none.
        if (errors.isEmpty) Future.successful(parsed.collect { case Right(v) => v }) else Future.failed(ValidationException(errors))
      }

  private def valueOf(issueId: IssueId, field: CustomField, p: CustomFieldParameter): CustomFieldValue = {
    // Item ids arrive as strings; a non-number or unknown id throws, and values turns that into an
    // error.
    def item(f: ListCustomField, id: String) = f.items.find(_.id == id.toInt).get
    // Single-value fields use only the first value, and an empty string counts as no value.
    val first = p.values.headOption.filter(_.nonEmpty)
    field match {
      case f: TextCustomField if f.customFieldType == CustomFieldType.InputTextFieldType => InputTextValue(issueId, f, first)
      case f: TextCustomField => TextAreaValue(issueId, f, first)
      case f: NumericField =>
        val n = first.map(_.toDouble)
        // min and max are inclusive and None passes; a failed require throws
        // IllegalArgumentException.
        require(n.forall(v => f.property.min.forall(v >= _) && f.property.max.forall(v <= _)))
        NumericValue(issueId, f, n)
      case f: DateField =>
        // Values must be ISO-8601 local date text, and the bounds below are inclusive.
        val d = first.map(java.time.LocalDate.parse)
        require(d.forall(v => f.min.forall(!v.isBefore(_)) && f.max.forall(!v.isAfter(_))))
        DateValue(issueId, f, d)
      case f: ListCustomField =>
        val items = p.values.filter(_.nonEmpty).map(item(f, _))
        // The free-text other value is kept only when the field allows input.
        val other = p.otherValue.filter(_ => f.allowInput)
        f.customFieldType match {
          // Single list and radio fields accept at most one item; multi list and check box fields
          // accept any number.
          case CustomFieldType.SingleListFieldType => require(items.size <= 1); SingleListValue(issueId, f, items.headOption)
          case CustomFieldType.MultiListFieldType  => MultiListValue(issueId, f, items)
          case CustomFieldType.RadioFieldType      => require(items.size <= 1); RadioValue(issueId, f, items.headOption, other)
          case _                                   => CheckBoxValue(issueId, f, items, other)
        }
    }
  }

  /** Adds the issue under the project's next key; mail only when sendMail and not an import. */
  def addIssue(project: Project, command: IssueConstructor, attachments: List[TemporaryAttachment], createdUser: User,
               created: ZonedDateTime, sendMail: Boolean = true, importFlag: Boolean = false, allowNoAssignee: Boolean = true,
               isImport: Boolean = false)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Issue] = {
    // The key number comes from nextKeyId, so a project whose highest key number, deleted issues
    // included, is 5 gets 6; the status starts as Created, and created equals updated.
    val issue = Issue(IssueId(0), project.id, IssueKey(project.projectKey, issueRepository.nextKeyId(project.id)), command.summary,
      command.issueTypeId, command.description, command.priorityId, Status.Created, None, command.parentIssueId, command.startDate,
      command.dueDate, command.estimatedHours, command.actualHours, command.categoryId, command.versionId, command.milestoneId,
      command.assigneeId, Some(createdUser.id), created, Some(createdUser.id), created)
    // The order matters: check and members run before the issue is stored, custom values need the
    // stored id, and the activity is recorded after the attachments.
    for {
      _        <- check(issue)
      notified <- events.members(project.id, command.notifiedUserId, "notifiedUserId")
      added    <- issueRepository.add(issue)
      // Custom field validation runs after issueRepository.add, so its failure arrives once the
      // issue is already written.
      fields   <- values(added, command.customField, ctx.licence, Nil)
      _        <- Future.traverse(fields)(v => customFieldValueRepository.values.put(v))
      _        <- events.attach(added, attachments, ctx.licence, createdUser.id)
      activity <- events.record(ProjectActivity.issueCreated(added, notified), added, None, notified, createdUser.id)
      // The assignee is looked up only to join the mail list.
      assignee <- added.assigneeId.fold(Future.successful(List.empty[User]))(id => userRepository.userOfId(id, backlog.support.FlagQuery.Both).map(List(_)))
    } yield {
      // Mail goes out only when sendMail is set and neither import flag is.
      events.announce(activity, added, None, notified ++ assignee, sendMail && !importFlag && !isImport)
      added
    }
  }

  /** Applies the patch and writes its comment with one changelog entry per changed field. */
  def updateIssue(project: Project, oldIssue: Issue, command: IssuePatch, attachments: List[TemporaryAttachment], user: User,
                  updated: ZonedDateTime, sendMail: Boolean = true, importFlag: Boolean = false, allowNoAssignee: Boolean = true,
                  isImport: Boolean = false)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[(Issue, Comment)] = {
    // Each outer None keeps the old value, while updatedUserId and updated are replaced on every
    // call.
    val issue = oldIssue.copy(
      summary = command.summary.getOrElse(oldIssue.summary),
      parentIssueId = command.parentIssueId.getOrElse(oldIssue.parentIssueId),
      description = command.description.getOrElse(oldIssue.description),
      statusId = command.statusId.getOrElse(oldIssue.statusId),
      resolution = command.resolutionId.getOrElse(oldIssue.resolution),
      startDate = command.startDate.getOrElse(oldIssue.startDate),
      dueDate = command.dueDate.getOrElse(oldIssue.dueDate),
      estimatedHours = command.estimatedHours.getOrElse(oldIssue.estimatedHours),
      actualHours = command.actualHours.getOrElse(oldIssue.actualHours),
      issueTypeId = command.issueTypeId.getOrElse(oldIssue.issueTypeId),
      categoryIds = command.categoryId.getOrElse(oldIssue.categoryIds),
      versionIds = command.versionId.getOrElse(oldIssue.versionIds),
      milestoneIds = command.milestoneId.getOrElse(oldIssue.milestoneIds),
      priorityId = command.priorityId.getOrElse(oldIssue.priorityId),
      assigneeId = command.assigneeId.getOrElse(oldIssue.assigneeId),
      updatedUserId = Some(user.id),
      updated = updated
    )
    // A field is logged only when its projected old and new values differ; a cleared due date
    // gives Changelog("limitDate", Some(old date text), None).
    def change[A](field: String, value: Issue => A, show: A => Option[String]) =
      if (value(oldIssue) == value(issue)) None else Some(Changelog(field, show(value(oldIssue)), show(value(issue))))
    // Joins the element text with commas; an empty list gives None.
    def ids[A](xs: List[A]) = Some(xs.mkString(",")).filter(_.nonEmpty)
    // Assignees are logged by user name, and an id not found among userRepository.users logs None.
    def name(id: Option[UserId]) = id.flatMap(i => userRepository.users.find(_.id == i)).map(_.name)
    val changes = List(
      change("summary", _.summary, Some(_: String)),
      change("parentIssue", _.parentIssueId, (v: Option[IssueId]) => v.map(_.toString)),
      change("description", _.description, identity[Option[String]]),
      change("status", _.statusId, (s: Status) => Some(s.id.toString)),
      change("resolution", _.resolution, (r: Option[Resolution]) => r.map(_.id.toString)),
      change("startDate", _.startDate, (d: Option[java.time.LocalDate]) => d.map(_.toString)),
      change("limitDate", _.dueDate, (d: Option[java.time.LocalDate]) => d.map(_.toString)),
      change("estimatedHours", _.estimatedHours, (h: Option[Float]) => h.map(_.toString)),
      change("actualHours", _.actualHours, (h: Option[Float]) => h.map(_.toString)),
      change("issueType", _.issueTypeId, (t: IssueTypeId) => Some(t.toString)),
      change("component", _.categoryIds, ids[CategoryId]),
      change("version", _.versionIds, ids[VersionId]),
      change("milestone", _.milestoneIds, ids[VersionId]),
      change("priority", _.priorityId, (p: Priority) => Some(p.id.toString)),
      change(Changelog.fieldAssignee, _.assigneeId, name)
    ).flatten
    // Blank comment text is treated as absent.
    val content = command.comment.filter(_.trim.nonEmpty)
    // With no changed field, no comment, no attachments, no notified users and no custom fields,
    // the update fails with NoUpdateException before any lookup.
    if (changes.isEmpty && content.isEmpty && attachments.isEmpty && command.notifiedUserId.isEmpty && command.customField.isEmpty)
      Future.failed(new NoUpdateException)
    else
      for {
        _        <- check(issue)
        notified <- events.members(project.id, command.notifiedUserId, "notifiedUserId")
        // The stored values tell values which required fields are already filled.
        kept     <- customFieldValueRepository.allCustomFieldValuesOfIssue(issue.id)
        fields   <- values(issue, command.customField, ctx.licence, kept.map(_.customField.id))
        // Attachments are stored before the custom values and the issue, so a storage limit
        // failure stops the update before those writes.
        _        <- events.attach(issue, attachments, ctx.licence, user.id)
        _        <- Future.traverse(fields)(v => customFieldValueRepository.values.put(v))
        stored   <- issueRepository.update(issue)
        // created and updated equal the issue's new updated time, which optMarkedComment uses to
        // find this comment; content is None when only fields changed.
        comment  <- commentRepository.add(Comment(CommentId(0), issue.id, issue.projectId, content, changes, Some(user), updated, Some(user.id), updated))
        activity <- events.record(ProjectActivity.issueUpdated(oldIssue, stored, Some(comment), notified), stored, Some(comment), notified, user.id)
      } yield {
        // The assignee is looked up in userRepository.users; an unknown id leaves it off the mail
        // list.
        val assignee = stored.assigneeId.flatMap(id => userRepository.users.find(_.id == id)).toList
        events.announce(activity, stored, Some(comment), notified ++ assignee, sendMail && !importFlag && !isImport)
        (stored, comment)
      }
  }

  /** Changes the issue to newIssue, as a patch of all its fields. */
  def updateIssue(project: Project, oldIssue: Issue, newIssue: Issue, attachments: List[TemporaryAttachment], comment: Option[String],
                  notifiedUserIds: List[UserId], user: User, notifyManyUsers: Boolean, isImport: Boolean)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[(Issue, Comment)] = {
    // Inside the anonymous IssuePatch, comment names the member being defined, so the argument is
    // copied to c first.
    val c = comment
    // Every field is Some, so each is set from newIssue; fields equal to oldIssue's still produce
    // no changelog entry.
    val patch = new IssuePatch {
      val summary        = Some(newIssue.summary)
      val parentIssueId  = Some(newIssue.parentIssueId)
      val description    = Some(newIssue.description)
      val statusId       = Some(newIssue.statusId)
      val resolutionId   = Some(newIssue.resolution)
      val startDate      = Some(newIssue.startDate)
      val dueDate        = Some(newIssue.dueDate)
      val estimatedHours = Some(newIssue.estimatedHours)
      val actualHours    = Some(newIssue.actualHours)
      val issueTypeId    = Some(newIssue.issueTypeId)
      val categoryId     = Some(newIssue.categoryIds)
      val versionId      = Some(newIssue.versionIds)
      val milestoneId    = Some(newIssue.milestoneIds)
      val priorityId     = Some(newIssue.priorityId)
      val assigneeId     = Some(newIssue.assigneeId)
      val notifiedUserId = notifiedUserIds
      val attachmentId   = attachments.map(_.id)
      val comment        = c
      val customField    = Nil
    }
    // Uses the current time and the default sendMail, so only isImport can stop the mail.
    updateIssue(project, oldIssue, patch, attachments, user, Now.zonedDateTime, isImport = isImport)
  }

  /** Marks the issue deleted, removes the views, watches and notifications of it and unlinks its pull requests, and queues the removal of its index. */
  def deleteIssue(space: Space, issue: Issue, baseUrl: String, userId: UserId, licence: Licence)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      // Soft delete: the row stays in the table with deleted set, and IssueRepository reads
      // without withDeleted then skip it.
      deleted  <- issueRepository.update(issue.copy(deleted = true, updatedUserId = Some(userId), updated = Now.zonedDateTime))
      _        <- userRecentIssueRepository.recents.remove(_.issueId == issue.id)
      _        <- userWatchRepository.watches.remove(_.issueId == issue.id)
      _        <- notificationRepository.notifications.remove(_.issueId.contains(issue.id))
      // Linked pull requests stay stored but lose their issue link.
      _        <- Future.traverse(pullRequestRepository.pullRequests.filter(_.issueId.contains(issue.id)))(pull =>
        pullRequestRepository.update(pull.copy(issueId = None)))
      // The deletion activity notifies nobody, since the notified list is empty.
      activity <- events.record(ProjectActivity.issueDeleted(deleted, Some(userId)), deleted, None, Nil, userId)
    } yield {
      // The index removal and webhook jobs are queued only after every removal has completed.
      jobService.queueJob(UnIndexingIssueJob.name, UnIndexingIssueJob.createJobContext(space.id, issue.id))
      jobService.queueJob(DeleteSolrIssueIndexJob.name, DeleteSolrIssueIndexJob.createJobContext(issue.id))
      jobService.queueRequestWebhookJob(activity)
    }
}

@Singleton
class CommentService @Inject() (commentRepository: CommentRepository, issueRepository: IssueRepository, events: IssueEvents) {

  /** Adds the comment with its attachments, and notifies the listed project members. */
  def addComment(issue: Issue, content: String, notifiedUserIds: List[UserId] = Nil, attachments: List[TemporaryAttachment] = Nil)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Comment] = {
    val now = Now.zonedDateTime
    // Whitespace-only content is allowed when attachments come along and is stored as given; only
    // an empty string becomes None.
    if (content.trim.isEmpty && attachments.isEmpty) Future.failed(ValidationException(List(ValidationError("content", "err.required.content"))))
    else
      for {
        notified <- events.members(issue.projectId, notifiedUserIds, "notifiedUserId")
        comment  <- commentRepository.add(Comment(CommentId(0), issue.id, issue.projectId, Some(content).filter(_.nonEmpty), Nil, Some(ctx.user), now,
          Some(ctx.user.id), now))
        // Sets the issue's updated time and updater to those of the comment.
        _        <- issueRepository.update(issue.copy(updatedUserId = Some(ctx.user.id), updated = now))
        // Attachments are added after the comment and the issue update are written, so a storage
        // limit failure leaves both in place.
        _        <- events.attach(issue, attachments, ctx.licence, ctx.user.id)
        activity <- events.record(ProjectActivity.issueCommented(issue, notified, comment), issue, Some(comment), notified, ctx.user.id)
      } yield {
        // Only the listed users are mailed; the assignee is not added here.
        events.announce(activity, issue, Some(comment), notified, sendMail = true)
        comment
      }
  }

  def updateComment(issue: Issue, commentId: CommentId, content: String)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext)
    : Future[Comment] =
    if (content.trim.isEmpty) Future.failed(ValidationException(List(ValidationError("content", "err.required.content"))))
    else
      for {
        // The comment must belong to this issue.
        comment <- commentRepository.commentOfId(issue.id, commentId)
        // Content is stored untrimmed; the changelog and created time are kept.
        updated <- commentRepository.update(comment.copy(content = Some(content), updatedUserId = Some(ctx.user.id), updated = Now.zonedDateTime))
      } yield updated

  def deleteComment(commentId: CommentId)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    // Removes by id alone, without checking which issue the comment belongs to.
    commentRepository.remove(commentId)

  /** Notifies more project members of the comment. */
  def addNotificationOfComment(issue: Issue, commentId: CommentId, notifiedUserIds: List[UserId])(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Comment] =
    for {
      // The comment must belong to the issue, and each call records a new activity.
      comment  <- commentRepository.commentOfId(issue.id, commentId)
      notified <- events.members(issue.projectId, notifiedUserIds, "notifiedUserId")
      activity <- events.record(ProjectActivity.issueAddNotify(issue, comment), issue, Some(comment), notified, ctx.user.id)
    } yield {
      events.announce(activity, issue, Some(comment), notified, sendMail = true)
      comment
    }
}

@Singleton
class AttachmentService @Inject() (attachmentRepository: AttachmentRepository, diskUsageRepository: DiskUsageRepository) {

  def deleteAttachments(issue: Issue, attachments: List[Attachment], licence: Licence)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    // Each attachment lowers the disk usage by its size; only the futures of the removals are
    // awaited.
    Future.traverse(attachments) { a =>
      diskUsageRepository.addUsage(a.projectId, DiskUsageType.TypeFile, -a.size)
      attachmentRepository.remove(a.id)
    }.map(_ => ())
}
