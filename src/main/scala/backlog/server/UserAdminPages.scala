/*
 * Serves the admin-only user administration: the user list, and adding, editing and CSV upload of
 * users. Every public method runs through admin, which puts the work behind the privilege
 * service's Admin role check with a read-only IO context. Writes open their own transaction
 * through futureLocalTx. Adding and upload share store, editing uses save, and both end in join,
 * which brings group and project memberships in line with the form. A failure that errorsOf knows
 * becomes an ErrorDto on the same form's contents, while any other failure still fails the future.
 */
package backlog.server

import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.{ Inject, Singleton }

import backlog.application.UserPrivilegeService
import backlog.application.web.common.{ ErrorDto, FieldError, FlashMessageDto }
import backlog.application.web.space._
import backlog.domain.model.UserContext
import backlog.domain.model.error.{ FailStoringCauseType, StoringUserIconException, ValidationError, ValidationException }
import backlog.domain.model.group.{ GroupId, GroupRepository, GroupService }
import backlog.domain.model.project.{ ProjectId, ProjectMemberService, ProjectRepository }
import backlog.domain.model.space._
import backlog.support.{ Contexts, FlagQuery, IOContext, IOContextProvider }

import scala.concurrent.Future

/** A refused line of an uploaded user file. */
case class UploadLineException(line: Int, cause: Throwable) extends RuntimeException(cause)

/**
 * The user administration pages of the space's admins: the list, and the add, edit and upload forms,
 * which store users through the domain's user service and validators.
 */
@Singleton
class UserAdminPages @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    listUserContentsFactory: ListUserContentsFactory,
    addUserContentsFactory: AddUserContentsFactory,
    editUserContentsFactory: EditUserContentsFactory,
    uploadUsersContentsFactory: UploadUsersContentsFactory,
    userService: UserService,
    userIconService: UserIconService,
    userRepository: UserRepository,
    userMailSettingRepository: UserMailSettingRepository,
    userSettingRepository: UserSettingRepository,
    userOriginalDataRepository: UserOriginalDataRepository,
    groupRepository: GroupRepository,
    groupService: GroupService,
    projectRepository: ProjectRepository,
    projectMemberService: ProjectMemberService
) {
  import contexts.appOperations

  /**
   * A file with more non-blank lines than this is refused before anything is stored.
   */
  private val MaxUsersInFile = 100

  /**
   * hasRole takes the work already built with a read-only IO context; writes below still open
   * their own transaction.
   */
  private def admin[A](execution: IOContext => Future[A])(implicit ctx: UserContext): Future[A] =
    userPrivilegeService.hasRole(Seq(Role.Admin))(execution(ioContextProvider.readOnly()))

  /**
   * Left validation errors are thrown as one ValidationException, which errorsOf turns into field
   * errors.
   */
  private def valid[A](result: Either[List[ValidationError], A]): A = result.fold(errors => throw ValidationException(errors), identity)

  /**
   * Default icon names as stored on users, e.g. a name a.png becomes icons/a.png; store and iconOf
   * accept only these.
   */
  private def defaultIcons(implicit ctx: UserContext) = ctx.configuration.defaultIconNames.map("icons/" + _)

  def viewUsers()(implicit ctx: UserContext): Future[ListUserContents] = admin { implicit io =>
    // Which list factory is used depends on the licence's nulabAppsIntegration flag.
    if (ctx.licence.nulabAppsIntegration()) listUserContentsFactory.createForNulabAppsIntegration(None)
    else listUserContentsFactory.create(None)
  }

  def viewAddUser(myProjectId: Option[Int])(implicit ctx: UserContext): Future[AddUserContents] =
    admin { implicit io => addUserContentsFactory.create(myProjectId, None) }

  def viewEditUser(userId: UserId)(implicit ctx: UserContext): Future[EditUserContents] =
    admin { implicit io => editUserContentsFactory.create(userId, None) }

  def viewUploadUsers()(implicit ctx: UserContext): Future[UploadUsersContents] =
    admin { implicit io => uploadUsersContentsFactory.create() }

  /**
   * The recoverWith below uses errorsOf.andThen, a partial function: only errors errorsOf knows
   * become the form's failed contents, others go on to WebServer.
   */
  def addUser(form: AddUserForm, myProjectId: Option[Int])(implicit ctx: UserContext): Future[AddUserContents] = admin { implicit io =>
    (for {
      // The role check comes first, so a missing role fails before any transaction opens.
      _        <- if (form.role.isEmpty) Future.failed(ValidationException(List(ValidationError("role", "err.required.role")))) else Future.unit
      // store runs with the transaction context handed out by futureLocalTx, not the read-only
      // one.
      user     <- ioContextProvider.futureLocalTx(tx => store(AddUserForm.toCommand(form))(ctx, tx))
      // The success message names the stored user.
      contents <- addUserContentsFactory.success(form, myProjectId, None, Some(ctx.messages("msg.user.added", user.name)))
    } yield contents).recoverWith(errorsOf.andThen(addUserContentsFactory.failed(form, myProjectId, None, _)))
  }

  def updateUser(userId: UserId, form: EditUserForm, iconFile: Option[IconFile])(implicit ctx: UserContext): Future[EditUserContents] =
    admin { implicit io =>
      val command = EditUserForm.toCommand(form, iconFile)
      (for {
        // Validation runs before the transaction; Left errors throw through valid.
        _ <- UpdateUserCommandValidator.validate(command).map(valid)
        (user, data, setting, mailSetting) <- ioContextProvider.futureLocalTx(tx => save(userId, command)(ctx, tx))
        contents <- editUserContentsFactory.success(user, data, setting, mailSetting, command.joinedGroupIds, command.joinedProjectIds,
                      ctx.messages("msg.user.updated", user.name))
      } yield contents).recoverWith(errorsOf.andThen(editUserContentsFactory.failed(userId, form, _)))
    }

  /** Stores the edited user with its settings, groups and projects. */
  private def save(userId: UserId, command: UpdateUserCommand)(implicit ctx: UserContext, io: IOContext)
    : Future[(User, UserOriginalData, UserSetting, UserMailSetting)] =
    for {
      user     <- userRepository.userOfId(userId, ctx.space.id, FlagQuery.True)
      original <- userOriginalDataRepository.userOriginalDataOfUser(user.id)
      icon     <- iconOf(user, original, command)
      // the space owner always stays an admin
      role      = if (ctx.space.ownerId.contains(user.id)) Role.Admin else command.role
      _         = user.canUpdateRole(role, ctx.licence.nulabAppsIntegration())
      data     <- userOriginalDataRepository.update(original.update(command.mailAddress, command.name, icon)(Some(ctx.user.id)))
      // A user whose linked account synchronizes keeps its own fields; otherwise icon, mail and
      // name are copied from the original data just stored.
      own       = if (user.nulabAccount.exists(_.synchronize)) user else user.updateRelativeOriginalUserData(icon, data.mailAddress, data.name)
      updated  <- userRepository.update(own.update(roleType = Some(role), lang = command.language, updatedUser = Some(ctx.user.id),
                    timezone = command.timezone.map(_.id)))
      setting  <- userSettingRepository.userSettingOfUserId(user.id)
      // Only useShortcutKey changes; the rest of the setting is kept.
      stored   <- userSettingRepository.update(setting.update(useShortcutKey = Some(command.useShortcutKey)))
      // The mail setting is replaced whole from the command's flags.
      mail     <- userMailSettingRepository.update(UserMailSetting(user.id, command.mail, command.myReport,
                    command.excludeMailTypeInSubject, command.announcement, command.forceUtf8))
      // join runs last, against the updated user.
      _        <- join(updated, command.joinedGroupIds, command.joinedProjectIds)
    } yield (updated, data, stored, mail)

  /** Adds the users of a CSV file (login id, name, mail address, role id a line), all of them or none. */
  def uploadUsers(csv: String)(implicit ctx: UserContext): Future[UploadUsersContents] = admin { implicit io =>
    (for {
      forms <- Future(csv.split("\r?\n").toList.zipWithIndex.filter(_._1.trim.nonEmpty).map {
        case (line, n) =>
          // split with -1 keeps trailing empty fields, and padding with four empty strings then
          // take(4) always gives four values: "a,b" becomes a, b, "", "", and extra columns are
          // dropped.
          val Array(userId, name, mailAddress, roleType) = (line.split(",", -1).map(_.trim) ++ Array.fill(4)("")).take(4)
          UploadUserForm(userId, name, mailAddress, roleType, n + 1)
      })
      // The count is checked before the transaction, so a file of 101 users stores none.
      _ <- if (forms.size > MaxUsersInFile) Future.failed(ValidationException(List(ValidationError("file", "err.limit.uploadUsers", Seq(MaxUsersInFile)))))
           else Future.unit
      _ <- ioContextProvider.futureLocalTx { tx =>
        // All lines share one tx; the fold chains them so each store starts only after the one
        // before it finished, in file order.
        forms.foldLeft(Future.unit) { (previous, form) =>
          previous.flatMap { _ =>
            // Building the command inside Future makes a throw while converting a line a failed
            // future, so it too is tagged with its line number.
            Future(AddUserCommand.fromUploadUser(form.toUploadUser, userIconService.getDefaultIconPath())).flatMap(store(_)(ctx, tx))
              .map(_ => ()).recoverWith { case e => Future.failed(UploadLineException(form.lineNumber, e)) }
          }
        }
      }
      // Fresh contents carry a flash message with the number of users read; on a known failure,
      // empty contents carry the errors instead.
      contents <- uploadUsersContentsFactory.create()
    } yield contents.copy(flashMessageDto = FlashMessageDto(Some(ctx.messages("msg.users.uploaded", forms.size)))))
      .recoverWith(errorsOf.andThen(errors => uploadUsersContentsFactory.create().map(_.copy(errorDto = errors))))
  }

  /** Stores a new user with the command's settings, groups and projects. */
  private def store(command: AddUserCommand)(implicit ctx: UserContext, io: IOContext): Future[User] =
    for {
      // The space's user limit is checked first; the IllegalStateException maps to err.limit.user
      // in errorsOf.
      canAdd    <- userService.canAddUser
      _          = if (!canAdd) throw new IllegalStateException("Space user limit")
      duplicate <- userService.isDuplicateUserId(command.userId, ctx.space.id)
      // A taken login id fails with AddUserException, shown as a duplicate userId field error.
      _          = if (duplicate) throw new AddUserException(FailAddingUserCauseType.DuplicateUserId)
      // The icon must be one of defaultIcons, e.g. icons/a.png.
      _          = if (!defaultIcons.contains(command.icon)) throw ValidationException(List(ValidationError("icon", "err.invalid.icon")))
      newUser    = ctx.space.addUserWithoutPassword(command.userId, command.name, command.mailAddress, command.role, Some(ctx.user.id))
                     .copy(icon = Some(command.icon), lang = command.language, timezone = command.timezone.map(_.id))
      // The user is validated before it is added; the one returned by the repository is used from
      // here on.
      user      <- UserValidator.validate(newUser).map(valid).flatMap(userRepository.add)
      _         <- userMailSettingRepository.add(UserMailSetting(user.id, command.mail, command.myReport, command.excludeMailTypeInSubject,
                     command.announcement, command.forceUtf8))
      // Collapse-comment is stored as the inverse of the form's disabled flag.
      _         <- userSettingRepository.add(UserSetting.defaultSettings(user.id, Some(ctx.user.id))
                     .update(useCollapseComment = Some(!command.disabledCollapseComment), useShortcutKey = Some(command.useShortcutKey)))
      // The original data is built from the stored user.
      _         <- userOriginalDataRepository.add(UserOriginalData.fromUser(user, Some(ctx.user.id)))
      _         <- join(user, command.joinedGroupIds, command.joinedProjectIds)
    } yield user

  /** Makes the user a member of exactly these groups and projects of the space; other ids are ignored. */
  private def join(user: User, groupIds: List[GroupId], projectIds: List[ProjectId])(implicit ctx: UserContext, io: IOContext): Future[Unit] =
    for {
      groups   <- groupRepository.allGroups(ctx.space.id)
      // Only groups whose membership must change are touched: a group is kept when being wanted
      // differs from being a member. With groupIds {1} and the user in group 2, group 1 gains the
      // user, group 2 loses it and group 3 is left alone.
      _        <- Future.traverse(groups.filter(g => groupIds.contains(g.id) != g.members.exists(_.userId == user.id))) { g =>
        val others = g.members.map(_.userId).filterNot(_ == user.id)
        // The group's other members are kept, and the user is appended only where wanted.
        groupService.updateGroup(g.update(None, Some(if (groupIds.contains(g.id)) others :+ user.id else others), Some(ctx.user.id)))
      }
      projects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.Both)
      joined   <- projectRepository.allRelatedProjects(user.id, FlagQuery.Both)
      // Projects go the same way, against the projects the user already belongs to; ids not in the
      // space never match a project, so they are ignored.
      _        <- Future.traverse(projects.filter(p => projectIds.contains(p.id) != joined.exists(_.id == p.id))) { p =>
        if (projectIds.contains(p.id)) projectMemberService.addMember(p, user, ctx.user) else projectMemberService.removeMember(p, user, ctx.user)
      }
    } yield ()

  /** An uploaded icon, the uploaded icon kept, or one of the default icons. */
  private def iconOf(user: User, original: UserOriginalData, command: UpdateUserCommand)(implicit ctx: UserContext, io: IOContext)
    : Future[Option[String]] =
    // Without originalIcon, the form's default icon name must be one of the defaults, else
    // NotFoundIcon.
    if (!command.originalIcon)
      command.defaultIconName.filter(defaultIcons.contains)
        .fold(Future.failed[Option[String]](new EditUserException(FailEditingUserCauseType.NotFoundIcon)))(icon => Future.successful(Some(icon)))
    else if (!original.icon.exists(_.startsWith(EditUserForm.USER_ICON_URL)) && !command.iconFile.exists(_.size > 0))
      Future.failed(new EditUserException(FailEditingUserCauseType.RequiredIconFile))
    else
      // No new file keeps the stored icon. A stored file gets a URL with the user id and a
      // yyyyMMddHHmmss stamp, so the URL changes with each upload.
      command.iconFile.fold(Future.successful(original.icon)) { file =>
        userIconService.store(file.file, file.filename)(user, ctx.user, io).map { _ =>
          Some(EditUserForm.USER_ICON_URL + user.id + "&t=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
        }
      }

  /**
   * Maps the failures the forms expect to messages; any other throwable is not defined here and
   * passes on.
   */
  private def errorsOf(implicit ctx: UserContext): PartialFunction[Throwable, ErrorDto] = {
    case e: ValidationException => ErrorDto(fieldErrors = FieldError.toFieldErrors(e.errors))
    case _: AddUserException    => ErrorDto(fieldErrors = List(FieldError("userId", ctx.messages("err.duplicate.userId"))))
    case _: IllegalStateException => ErrorDto(errors = List(ctx.messages("err.limit.user")))
    case e: EditUserException => ErrorDto(errors = List(ctx.messages(e.causeType match {
      case FailEditingUserCauseType.RequiredIconFile => "err.contentLength.usericon.zero"
      case FailEditingUserCauseType.NotFoundIcon     => "err.invalid.icon"
    })))
    case e: StoringUserIconException => ErrorDto(errors = List(ctx.messages(e.causeType match {
      case FailStoringCauseType.UnsupportedImage => "err.unsupported.usericon"
      case FailStoringCauseType.InvalidImage     => "err.invalid.usericon"
      case FailStoringCauseType.ContentLength    => "err.contentLength.usericon.range"
    })))
    case UploadLineException(line, cause) =>
      // Reuses errorsOf on the line's cause, joining its errors and field messages into one text;
      // a cause it doesn't know falls back to its message, with String.valueOf writing a null
      // message as "null".
      val found = errorsOf.lift(cause).fold(List(String.valueOf(cause.getMessage)))(e => e.errors ++ e.fieldErrors.map(_.message))
      ErrorDto(errors = List(ctx.messages("err.uploadUser.line", line, found.mkString(" "))))
  }
}
