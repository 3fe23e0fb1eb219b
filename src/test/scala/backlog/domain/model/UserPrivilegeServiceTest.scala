/*
 * Exercises UserPrivilegeService directly through a Guice injector built from BacklogModule, with
 * no HTTP layer. The fixture puts into space S an admin, a developer who administers project KEY,
 * a reporter who is a member of it, and a developer outside it who watches its issue, plus a
 * developer in space O. Each check guards an already completed future, and outcome reduces the
 * result to the payload or to the exception class, so the assertions compare either "ok" or
 * NoSuchElementException against UnauthorizedOperationException.
 */
package backlog.domain.model

import backlog.application.UserPrivilegeService
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.git.{ GitRepository, GitRepositoryId, GitRepositoryRepository }
import backlog.domain.model.issue.{ Issue, IssueId, IssueKey, IssueRepository }
import backlog.domain.model.licence.Licence
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.domain.model.watch.{ UserWatchRepository, WatchId }
import backlog.server.{ BacklogModule, DefaultUserContext }
import backlog.support.IOContextProvider
import com.google.inject.Guice
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.util.Try

/** The role and membership rules every guarded service method rests on. */
class UserPrivilegeServiceTest {
  private val injector   = Guice.createInjector(new BacklogModule)
  private val privileges = injector.getInstance(classOf[UserPrivilegeService])
  private implicit val io = injector.getInstance(classOf[IOContextProvider]).get()

  private val space   = Space(SpaceId(1), "S", "S", None)
  private val other   = Space(SpaceId(2), "O", "O", None)
  private val users   = injector.getInstance(classOf[UserRepository])
  private val members = injector.getInstance(classOf[ProjectUserRepository]).members

  private def user(login: String, role: Role, in: Space = space) =
    // Waits at most one second for the user to be stored in the given space.
    Await.result(users.add(User.newUser(in.id, login, None, login, s"$login@example.com", role)), 1.second)

  private val admin    = user("admin", Role.Admin)
  private val leader   = user("leader", Role.Developer)
  private val reporter = user("reporter", Role.Reporter)
  private val stranger = user("stranger", Role.Developer)
  private val outsider = user("outsider", Role.Developer, other)

  private val project = Project(ProjectId(1), space.id, "KEY", "Project")
  injector.getInstance(classOf[ProjectRepository]).projects.put(project)
  // leader administers the project and reporter is a plain member; admin and stranger are not
  // members.
  members.put(ProjectUser(project.id, leader, administrator = true))
  members.put(ProjectUser(project.id, reporter))
  injector.getInstance(classOf[IssueRepository]).issues.put(Issue(IssueId(1), project.id, IssueKey("KEY", 1), "issue", IssueTypeId(1)))
  injector.getInstance(classOf[GitRepositoryRepository]).repositories.put(GitRepository(GitRepositoryId(1), project.id, "repo"))
  injector.getInstance(classOf[UserWatchRepository]).watches.put(Issue(IssueId(1), project.id, IssueKey("KEY", 1), "issue", IssueTypeId(1))
    .addUserWatch(None, stranger).copy(id = WatchId(1)))

  /**
   * Builds a context in space S under the free licence; hasProjectLeaderRole is true for leader
   * alone.
   */
  private def as(u: User): UserContext =
    DefaultUserContext(u, UserSetting.defaultSettings(u.id), "", space, Licence.free(space.id), injector.getInstance(classOf[BacklogConfiguration]),
      injector.getInstance(classOf[BacklogMessages]), hasProjectLeaderRole = u == leader)

  private val ok = Future.successful("ok")

  /**
   * A failure gives its exception class; a success is unwrapped from ProjectResource or
   * GitRepositoryResource when it is one, or else returned as is.
   */
  private def outcome(f: => Future[Any]): Any = Try(Await.result(f, 1.second)).fold(_.getClass, {
    case r: backlog.application.ProjectResource[_]       => r.data
    case r: backlog.application.GitRepositoryResource[_] => r.data
    case other                                          => other
  })

  private val refused  = classOf[UnauthorizedOperationException]
  private val notFound = classOf[NoSuchElementException]

  @Test def rolesPassWhenListedOrLeading(): Unit = {
    // stranger lacks the Admin role; leader passes only because projectLeader is allowed, which
    // does not help reporter.
    assertEquals(refused, outcome(privileges.hasRole(Seq(Role.Admin))(ok)(as(stranger))))
    assertEquals("ok", outcome(privileges.hasRole(Seq(Role.Admin), projectLeader = true)(ok)(as(leader))))
    assertEquals(refused, outcome(privileges.hasRole(Seq(Role.Admin), projectLeader = true)(ok)(as(reporter))))
  }

  @Test def usersAreRelatedThroughAProjectWithinTheSpace(): Unit = {
    // reporter and leader share the project while stranger shares none; a user of another space is
    // refused even to admin, whereas admin passes for stranger in the same space without any
    // shared project.
    assertEquals("ok", outcome(privileges.isRelatedUser(leader.id)(ok)(as(reporter))))
    assertEquals(refused, outcome(privileges.isRelatedUser(leader.id)(ok)(as(stranger))))
    assertEquals(refused, outcome(privileges.isRelatedUser(outsider.id)(ok)(as(admin))))
    assertEquals("ok", outcome(privileges.isRelatedUser(stranger.id)(ok)(as(admin))))
  }

  @Test def projectMembershipComesBeforeTheRole(): Unit = {
    def visit(u: User, roles: Seq[Role] = Role.all, leaderToo: Boolean = false, notMemberAdmin: Boolean = false) =
      outcome(privileges.isMemberOfProjectIdOrKey("KEY", roles, leaderToo, notMemberAdmin)(_ => ok)(as(u)))
    // A non-member gets NoSuchElementException rather than a refusal, even as admin unless
    // notMemberAdmin is set; a member whose role is not listed is refused instead.
    assertEquals(notFound, visit(stranger))
    assertEquals(notFound, visit(admin))
    assertEquals("ok", visit(admin, notMemberAdmin = true))
    assertEquals(refused, visit(reporter, Seq(Role.Admin, Role.Developer)))
    assertEquals(refused, visit(leader, Seq(Role.Admin)))
    assertEquals("ok", visit(leader, Seq(Role.Admin), leaderToo = true))
    // "1" is read as the project id rather than the key.
    assertEquals("ok", outcome(privileges.isMemberOfProjectIdOrKey("1")(_ => ok)(as(reporter))))
    // With the context moved to space O, project KEY of space S is not found.
    assertEquals(notFound, outcome(privileges.isMemberOfProjectIdOrKey("KEY")(_ => ok)(as(outsider).asInstanceOf[DefaultUserContext].copy(space = other))))
  }

  @Test def issuesRepositoriesAndWatchesFollowTheirProject(): Unit = {
    assertEquals("issue", outcome(privileges.isMemberOfIssueIdOrKey("KEY-1")((_, i) => Future.successful(i.summary))(as(reporter))))
    // The issue key leads to its project, so a non-member cannot see the issue.
    assertEquals(notFound, outcome(privileges.isMemberOfIssueIdOrKey("KEY-1")((_, _) => ok)(as(stranger))))
    assertEquals("ok", outcome(privileges.isMemberOfGitRepository("KEY", "repo")((_, _) => ok)(as(leader))))
    // reporter is a member yet is refused for the repository, and a missing repository is not
    // found.
    assertEquals(refused, outcome(privileges.isMemberOfGitRepository("KEY", "repo")((_, _) => ok)(as(reporter))))
    assertEquals(notFound, outcome(privileges.isMemberOfGitRepository("KEY", "missing")((_, _) => ok)(as(leader))))
    // stranger owns the watch and passes without project membership; reporter, not an admin, is
    // refused when only Admin is listed.
    assertEquals("ok", outcome(privileges.isUserOfWatch(WatchId(1))(_ => ok)(as(stranger))))
    assertEquals(refused, outcome(privileges.isUserOfWatch(WatchId(1), Seq(Role.Admin))(_ => ok)(as(reporter))))
  }
}
