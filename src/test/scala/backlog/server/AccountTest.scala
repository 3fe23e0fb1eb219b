/*
 * Tests signing in with, linking and synchronising external accounts. A stub serves these accounts
 * from the JSON file written below: organisation ORG, accounts a1 (role Admin) and b2, and a group
 * team holding both. Most tests call open() first, because the sign-in pages answer differently
 * until both the licence and the space allow external accounts. Repository calls go through await
 * with the implicit IO context. The sync endpoints check the internal API key k, and files dropped
 * into the billing inbox are read as orders.
 */
package backlog.server

import java.nio.file.Files

import backlog.domain.model.group.GroupRepository
import backlog.domain.model.licence.LicenceRepository
import backlog.domain.model.nulabaccount.{ NulabAccount, NulabAccountAPIClient, NulabAccountRepository, NulabAccountRole }
import backlog.domain.model.nulabapps.{ NulabAppsSpace, NulabAppsSpaceRepository }
import backlog.domain.model.oatuth2.{ OAuth2AccessToken, OAuth2AccessTokenRepository }
import backlog.domain.model.space.{ SpaceRepository, UserId, UserRepository }
import backlog.stubs.FileExternalAccountClient
import backlog.support.{ FlagQuery, IOContextProvider }
import org.junit.Assert._
import org.junit.{ After, Test }

import scala.util.Try

class AccountTest {
  val file = Files.createTempFile("accounts", ".json")
  Files.write(file, """{"organisation": {"key": "ORG", "name": "Org"}, "accounts": [
    {"id": "a1", "uniqueId": "alice", "name": "Alice", "email": "alice@example.com", "role": "Admin"},
    {"id": "b2", "uniqueId": "bob", "name": "Bob", "email": "bob@example.com"}],
    "groups": [{"key": "team", "name": "Team", "members": ["a1", "b2"]}]}""".getBytes)
  val inbox = Files.createTempDirectory("inbox")
  val app   = new TestApp("account.file" -> file.toString, "backlog.internalAPIKey" -> "k", "billing.inbox" -> inbox.toString)
  import app.{ await, call }

  @After def stop(): Unit = app.stop()

  /**
   * Lazy, so the context is fetched from the app on first use.
   */
  private implicit lazy val io = app(classOf[IOContextProvider]).get()
  private lazy val spaces      = app(classOf[SpaceRepository])
  private lazy val users       = app(classOf[UserRepository])
  private lazy val links       = app(classOf[NulabAccountRepository])
  /**
   * A def rather than a val, so each call reads the current space and sees updates made through
   * the app.
   */
  private def space            = await(spaces.spaceOfKey("MYSPACE"))

  /**
   * The kind field names which page or outcome the server chose.
   */
  private def kind(reply: app.Reply) = reply.json.get("kind").asText

  private def contents(reply: app.Reply) = reply.json.get("contents")

  /**
   * Sends back a reply's cookies, which continues that reply's session.
   */
  private def cookie(reply: app.Reply) = Map("Cookie" -> reply.cookies)

  /** A licence that allows external accounts and the apps integration, and a space that uses them. */
  private def open(): Unit = {
    val licences = app(classOf[LicenceRepository])
    // The licence is set first, then the space flag. With only the licence flag, the sign-in page
    // still reports external sign-in as disabled, as the first test shows.
    await(licences.update(await(licences.findBySpaceId(space.id)).copy(nulabAccount = true, appsIntegration = true)))
    await(spaces.update(space.copy(useNulabAccount = true)))
  }

  private def link(userId: Int, nulabId: String) =
    // Links without the synchronise flag and with no stored profile data.
    await(links.add(NulabAccount.newNulabAccount(space.id, UserId(userId), false, nulabId, None, None, None)))

  /**
   * A failed lookup means there is no link and becomes None.
   */
  private def linkOf(nulabId: String) = Try(await(links.accountOfNulabId(space.id, nulabId))).toOption

  @Test def signInWithAnExternalAccount(): Unit = {
    // Before the licence allows external accounts, the callback reports them as not yet opened.
    assertEquals("NotYetOpenedNulabAccount", kind(call("GET", "/login/account/callback?account=a1")))
    await(app(classOf[LicenceRepository]).update(await(app(classOf[LicenceRepository]).findBySpaceId(space.id)).copy(nulabAccount = true)))
    assertEquals("DisabledNulabAccountAuth", kind(call("GET", "/login/account")))
    open()
    // The authentication URL is the callback with the target URL kept and an empty account
    // parameter for the chosen account.
    assertTrue(contents(call("GET", "/login/account?url=dashboard")).get("authenticationUrl").asText.endsWith("/login/account/callback?url=dashboard&account="))
    // The account is known but linked to no user yet, so the callback asks to connect it; linking
    // needs the admin's right password.
    assertEquals("Connect", kind(call("GET", "/login/account/callback?account=a1")))
    assertEquals("alice@example.com", contents(call("GET", "/login/account/connect?account=a1")).get("nulabAccountOriginalData").get("email").asText)
    assertEquals(401, call("POST", "/login/account/connect", "account=a1&userId=admin&password=x").status)
    assertEquals("Connected to the account alice@example.com (Alice).", contents(call("POST", "/login/account/connect",
      "account=a1&userId=admin&password=changeit")).get("flashMessageDto").get("flashMessage").asText)

    // Once linked, the callback signs in as the linked user and carries the account's unique id.
    val login = call("GET", "/login/account/callback?account=a1&url=x")
    assertEquals(List("Login", "admin", "alice"), List(kind(login), contents(login).get("user").get("userId").asText,
      contents(login).get("user").get("nulabAccount").get("uniqueId").asText))
    // The callback answers differently for an existing session, a denied consent and an unknown
    // account.
    assertEquals("AlreadyLogined", kind(call("GET", "/login/account/callback?account=a1", headers = cookie(login))))
    assertEquals("CancelledLoginViaNulabAccount", kind(call("GET", "/login/account/callback?error=access_denied")))
    assertEquals("LoginFailedViaNulabAccount", kind(call("GET", "/login/account/callback?account=zz")))

    link(app.addUser("dev", 2), "b2")
    // In another user's session, the callback for b2 offers a switch to its linked user dev.
    assertEquals("SwitchUser", kind(call("GET", "/login/account/callback?account=b2", headers = cookie(login))))
    assertEquals("dev", contents(call("GET", "/login/account/switch?account=b2", headers = cookie(login))).get("nulabAccountUser").get("userId").asText)
    val switched = call("POST", "/login/account/switch", "account=b2", cookie(login))
    assertEquals("dev", contents(switched).get("user").get("userId").asText)
    // Switching issues a new session, and the old cookie is refused afterwards.
    assertEquals(401, call("GET", "/settings/account", headers = cookie(login)).status)
    assertEquals(200, call("GET", "/settings/account", headers = cookie(switched)).status)
  }

  @Test def theLinkOfADisabledUserIsDropped(): Unit = {
    open()
    val dev = app.addUser("dev", 2)
    link(dev, "b2")
    // For a link whose user is disabled, the callback drops the link and offers to connect again.
    await(users.update(await(users.userOfId(UserId(dev), space.id, FlagQuery.Both)).copy(disabled = 1)))
    assertEquals("Connect", kind(call("GET", "/login/account/callback?account=b2")))
    assertEquals(None, linkOf("b2"))
  }

  @Test def linkSettingsOfAUser(): Unit = {
    open()
    val dev = app.addUser("dev", 2)
    val c   = Map("Cookie" -> app.login("dev", "pw"))
    assertEquals("EnableEditNulabAccountContents", kind(call("GET", "/settings/account", headers = c)))
    assertTrue(contents(call("POST", "/settings/account/connect", "url=x", c)).get("authenticationUrl").asText.contains("url=x"))
    // In a signed-in user's session, the callback for an unlinked account asks to confirm the
    // link; confirming with synchronize=true stores that flag.
    assertEquals("ConfirmNulabAccount", kind(call("GET", "/login/account/callback?account=b2", headers = c)))
    assertEquals("Bob", contents(call("GET", "/settings/account/confirm?account=b2", headers = c)).get("nulabAccountOriginalData").get("name").asText)
    assertEquals(200, call("POST", "/settings/account/confirm", "account=b2&synchronize=true", c).status)
    assertEquals(Some((UserId(dev), true)), linkOf("b2").map(a => a.userId -> a.synchronize))
    // For a1, linked to nobody in this test, the callback from a session already linked to b2
    // gives the connected outcome.
    assertEquals("ConnectedNulabAccount", kind(call("GET", "/login/account/callback?account=a1", headers = c)))
    assertEquals("Alice", contents(call("GET", "/settings/account/connected?account=a1", headers = c)).get("nulabAccountOriginalData").get("name").asText)

    // With the stub pointed at a missing file, connecting shows an error, and disconnecting fails
    // and keeps the link. The property is JVM-wide, so it is set back before disconnecting again.
    sys.props("account.file") = file.toString + ".missing"
    assertEquals("The external account service cannot be reached now.",
      contents(call("POST", "/settings/account/connect", headers = c)).get("flashMessageDto").get("flashErrorMessage").asText)
    assertFalse(contents(call("POST", "/settings/account/disconnect", headers = c)).get("errorMessage").isNull)
    assertTrue(linkOf("b2").isDefined)
    sys.props("account.file") = file.toString
    assertTrue(contents(call("POST", "/settings/account/disconnect", headers = c)).get("errorMessage").isNull)
    assertEquals(None, linkOf("b2"))
  }

  @Test def theOrganisationIsSynchronised(): Unit = {
    open()
    // Links user 1 to a1 with the admin role and ties the space to organisation ORG before
    // syncing.
    await(links.update(await(links.add(NulabAccount.newNulabAccount(space.id, UserId(1), false, "a1", None, None, None))).updateRole(NulabAccountRole.Admin)))
    await(app(classOf[NulabAppsSpaceRepository]).update(NulabAppsSpace(space.id, "ORG", "My space")))
    val dev = app.addUser("dev", 2)
    assertEquals(403, call("POST", "/account/sync/spaces/ORG").status)
    // Syncing with the key creates a user for b2 with role 2 and removes dev, who has no link. It
    // keeps the administrator's name and takes the space name from the organisation.
    assertEquals(204, call("POST", "/account/sync/spaces/ORG?internalAPIKey=k").status)
    val bob = await(users.userOfNulabId("b2", space.id))
    assertEquals(List("Administrator", "Bob"), await(users.allUsers(space.id, FlagQuery.Both)).map(_.name))
    assertEquals((2, "Org", Some("Org")), (bob.role.value, space.name, space.nulabAppsSpace.map(_.name)))
    assertTrue(Try(await(users.userOfId(UserId(dev), space.id, FlagQuery.Both))).isFailure)

    // Group sync adds both accounts, and the account update renames b2's link.
    assertEquals(2, call("PUT", "/account/sync/spaces/ORG/groups/team?internalAPIKey=k").json.get("members").size)
    assertEquals(204, call("PUT", "/account/sync/accounts/b2?internalAPIKey=k&name=Robert&mailAddress=rob@example.com").status)
    assertEquals(Some(Some("Robert")), linkOf("b2").map(_.name))
    val tokens = app(classOf[OAuth2AccessTokenRepository])
    val token  = await(tokens.add(OAuth2AccessToken.create(bob.id, "c")))
    // Resetting the account's OAuth2 tokens removes the one added for its user. Deleting the
    // account removes that user, and deleting the group removes its mapped group.
    assertEquals(204, call("POST", "/account/sync/accounts/b2/oauth2/reset?internalAPIKey=k").status)
    assertTrue(Try(await(tokens.accessToken(token.accessToken))).isFailure)
    assertEquals(204, call("DELETE", "/account/sync/accounts/b2?internalAPIKey=k").status)
    assertTrue(Try(await(users.userOfId(bob.id, space.id, FlagQuery.Both))).isFailure)
    assertEquals(204, call("DELETE", "/account/sync/spaces/ORG/groups/team?internalAPIKey=k").status)
    assertEquals(None, await(app(classOf[GroupRepository]).groupOfNulabAppsGroupKeyOpt(space.id, "team")))
  }

  @Test def theBillingSideInactivatesASpace(): Unit = {
    val page  = Map("Cookie" -> app.login("admin", "changeit"))
    val admin = await(users.userOfId(UserId(1), space.id, FlagQuery.Both))
    await(users.update(admin.updateRelativeOriginalUserData(None, "alice@example.com", "Alice")))
    // The order file names the space key, and the stub records the space as unregistered once the
    // billing side has handled it.
    Files.write(inbox.resolve("order"), "MYSPACE".getBytes)
    val client = app(classOf[NulabAccountAPIClient]).asInstanceOf[FileExternalAccountClient]
    assertTrue(app.eventually(client.unregistered.contains("MYSPACE")))
    // The inactive space refuses the API, the dashboard and password sign-in, while the sign-in
    // page still loads; the admin's stored name is unchanged.
    val refused = call("GET", "/api/v2/space/licence/status", headers = app.admin)
    assertEquals((403, "The licence of this space is not active (Inactive)."), (refused.status, refused.json.get("message").asText))
    assertEquals(List(403, 403, 200), List(call("GET", "/dashboard", headers = page), call("POST", "/login", "userId=admin&password=changeit"),
      call("GET", "/login")).map(_.status))
    assertEquals("Administrator", await(users.userOfId(UserId(1), space.id, FlagQuery.Both)).name)
    assertFalse(space.active)
  }
}
