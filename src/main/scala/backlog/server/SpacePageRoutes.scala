/*
 * Maps the HTTP paths of the settings pages to the web application services. Each entry of all
 * pairs a method and path pattern with a handler that gets the Request and the caller's context.
 * Handlers turn query and body fields into forms with text, flag, request.int and iconFile, call
 * the service, and for submitted forms pass the result through answer. A form with errors is then
 * answered with status 400, and any other result is sent by WebServer as JSON.
 */
package backlog.server

import java.nio.charset.Charset
import java.nio.file.Files
import javax.inject.{ Inject, Singleton }

import backlog.application.web.common.Errors
import backlog.application.web.space.{ AddUserForm, EditUserForm, EditUserProfileForm, EditUserProfilePasswordForm, IconFile,
  UserProfileApplicationService, SpaceApplicationService => SpacePages }
import backlog.application.web.tracking.TrackingApplicationService
import backlog.application.web.user.IconChooserApplicationService
import backlog.domain.model.space.UserId
import backlog.support.Contexts

/**
 * The pages of the space settings, the own profile and password, the user administration, the icon
 * chooser and the tracking data.
 */
@Singleton
class SpacePageRoutes @Inject() (
    contexts: Contexts,
    spacePages: SpacePages,
    userProfilePages: UserProfileApplicationService,
    userAdminPages: UserAdminPages,
    iconChooserApplicationService: IconChooserApplicationService,
    trackingApplicationService: TrackingApplicationService
) {
  import Route._
  import contexts.appOperations

  /**
   * A missing field reads as the empty string, so forms get "" rather than None.
   */
  private def text(request: Request, name: String) = request.param(name).getOrElse("")

  /**
   * A missing flag means false; a present value other than true/false throws from Request.bool,
   * answered 400.
   */
  private def flag(request: Request, name: String) = request.bool(name).getOrElse(false)


  /** A form that comes back with errors answers 400. */
  private def answer(contents: Errors): Any = if (contents.hasErrors) Response(400, contents) else contents

  /** An icon sent as the request body (application/octet-stream) with its filename=. */
  private def iconFile(request: Request): Option[IconFile] =
    // Only an octet-stream body counts as an icon; other content types give None. The body is
    // copied to a temp file removed at JVM exit, its size taken from the body length, and
    // filename= is required, else a 400.
    request.header("Content-Type").filter(_.startsWith("application/octet-stream")).map { _ =>
      val file = Files.createTempFile("icon", "").toFile
      file.deleteOnExit()
      Files.write(file.toPath, request.body)
      IconFile(request.required("filename"), request.body.length.toLong, file)
    }

  /**
   * For /settings/users/42/edit the (\\d+) group is "42", giving UserId(42).
   */
  private def userId(request: Request) = UserId(request.path.head.toInt)

  val all: List[Route] = List(
    // space settings
    page("GET", "/settings/space") { (_, ctx) => spacePages.viewEditSpace()(ctx) },
    page("GET", "/settings/space/notification") { (_, ctx) => spacePages.viewChangeSpaceNotification()(ctx) },
    page("POST", "/settings/space/notification") { (request, ctx) => spacePages.updateSpaceNotification(text(request, "content"))(ctx) },
    page("GET", "/settings/space/logo") { (_, ctx) => spacePages.spaceLogoFile()(ctx) },
    page("GET", "/settings/space/licence/status") { (_, ctx) =>
      // Wrapped in a map so the JSON body reads {"status": ...}.
      spacePages.licenceStatusOfSpace(ctx.space.id).map(status => Map("status" -> status.toString))
    },
    // own profile and password
    page("GET", "/settings/profile") { (_, ctx) => userProfilePages.viewEditUserProfile(None)(ctx) },
    page("POST", "/settings/profile") { (request, ctx) =>
      // icon, originalIcon, sex, location and biography stay optional; every profileUrl value is
      // passed as a list.
      val form = EditUserProfileForm(text(request, "name"), text(request, "mailAddress"), request.bool("originalIcon"), request.param("icon"),
        flag(request, "synchronize"), flag(request, "disabledCollapseComment"), flag(request, "useShortcutKey"), request.bool("sex"),
        request.param("location"), request.param("biography"), request.params("profileUrl"))
      // The icon file, if any, is joined to the command by toCommand; answer wraps a result with
      // errors as Response(400, ...) and leaves the rest as they are.
      userProfilePages.updateUserProfile(EditUserProfileForm.toCommand(form, iconFile(request)))(ctx).map(answer)
    },
    page("GET", "/settings/password") { (_, ctx) => userProfilePages.viewEditUserPassword(None)(ctx) },
    page("POST", "/settings/password") { (request, ctx) =>
      // All three password fields are kept as Option, so a missing one reaches the service rather
      // than failing here.
      val form = EditUserProfilePasswordForm(request.param("currentPassword"), request.param("password"), request.param("confirmPassword"))
      userProfilePages.updateUserPassword(EditUserProfilePasswordForm.toCommand(form))(ctx).map(answer)
    },
    // user administration
    page("GET", "/settings/users") { (_, ctx) => userAdminPages.viewUsers()(ctx) },
    page("GET", "/settings/users/add") { (request, ctx) => userAdminPages.viewAddUser(request.int("myProjectId"))(ctx) },
    page("POST", "/settings/users/add") { (request, ctx) =>
      // role is kept as Option; addUser refuses an empty one with a field error on role.
      val form = AddUserForm(text(request, "userId"), text(request, "name"), text(request, "mailAddress"), text(request, "icon"),
        request.int("role"), flag(request, "mail"), flag(request, "myReport"), flag(request, "excludeMailTypeInSubject"),
        flag(request, "announcement"), flag(request, "disabledCollapseComment"), flag(request, "useShortcutKey"), flag(request, "forceUtf8"),
        request.param("language"), request.param("timezone"), request.ints("joinedGroupIds"), request.ints("joinedProjectIds"))
      // myProjectId is passed on to the add page's contents as well as used for the form.
      userAdminPages.addUser(form, request.int("myProjectId"))(ctx).map(answer)
    },
    page("GET", "/settings/users/(\\d+)/edit") { (request, ctx) => userAdminPages.viewEditUser(userId(request))(ctx) },
    page("POST", "/settings/users/(\\d+)/edit") { (request, ctx) =>
      // Here role is required and must parse as Int, so a missing or non-numeric role fails before
      // the service with 400.
      val form = EditUserForm(text(request, "name"), text(request, "mailAddress"), request.bool("originalIcon"), request.param("icon"),
        request.required("role").toInt, flag(request, "mail"), flag(request, "myReport"), flag(request, "excludeMailTypeInSubject"),
        flag(request, "announcement"), flag(request, "forceUtf8"), flag(request, "useShortcutKey"), request.param("language"),
        request.param("timezone"), request.ints("joinedGroupIds"), request.ints("joinedProjectIds"))
      // The same userId comes from the path group for both the view and the update.
      userAdminPages.updateUser(userId(request), form, iconFile(request))(ctx).map(answer)
    },
    page("GET", "/settings/users/upload") { (_, ctx) => userAdminPages.viewUploadUsers()(ctx) },
    page("POST", "/settings/users/upload") { (request, ctx) =>
      // The body is decoded with encoding=, default UTF-8; an unknown charset name throws an
      // IllegalArgumentException from Charset.forName, answered 400.
      val csv = new String(request.body, Charset.forName(request.param("encoding").getOrElse("UTF-8")))
      userAdminPages.uploadUsers(csv)(ctx).map(answer)
    },
    // icon chooser and tracking
    page("GET", "/settings/icons") { (request, ctx) => iconChooserApplicationService.viewDefaultIcons(request.int("offset"))(ctx) },
    page("GET", "/tracking/init") { (request, ctx) =>
      // Some(...).filter(_.nonEmpty) passes None when no loginSpaceKeys were sent, rather than an
      // empty array; environment is required.
      trackingApplicationService.getInitProperty(Some(request.params("loginSpaceKeys").toArray).filter(_.nonEmpty),
        request.required("environment"))(ctx)
    }
  )
}
