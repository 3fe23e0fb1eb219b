/*
 * Boots the server. Main builds a Guice injector from BacklogModule, which binds external services
 * to local classes, then starts components in a fixed order. Seed runs first and blocks until the
 * space exists, so the job worker, the inboxes and the HTTP server do not start on an unseeded
 * store. A seeding failure, or a wait past 30 seconds, throws out of start.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.{ Licence, LicenceRepository }
import backlog.domain.model.mail.MailService
import backlog.domain.model.space._
import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.FullTextSearchService
import backlog.domain.model.git.GitHost
import backlog.domain.model.sharedfile.SharedFileClient
import backlog.stubs.{ FileMailService, FolderGitHost, FolderSharedFileClient, InMemoryFullTextSearchService, LoggingPushNotificationClient }
import backlog.stubs.{ FileExternalAccountClient, FolderBillingInbox }
import backlog.domain.model.nulabaccount.NulabAccountAPIClient
import backlog.support.{ Contexts, IOContextProvider }
import com.google.inject.{ AbstractModule, Guice, Injector }
import com.typesafe.scalalogging.LazyLogging
import org.mindrot.jbcrypt.BCrypt

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Starts the server: seeds the space of the settings, then serves HTTP on the settings' host and port.
 */
object Main extends LazyLogging {

  def main(args: Array[String]): Unit = {
    val injector = start()
    val config   = injector.getInstance(classOf[BacklogConfiguration])
    logger.info(s"Listening on ${config.source.getString("http.host", "127.0.0.1")}:${injector.getInstance(classOf[WebServer]).port}")
  }

  def start(): Injector = {
    val injector = Guice.createInjector(new BacklogModule)
    // Seeding must come first, because the job worker and the web server act on the space it
    // creates.
    injector.getInstance(classOf[Seed]).run()
    injector.getInstance(classOf[JobWorker]).start()
    injector.getInstance(classOf[backlog.stubs.FolderMailInbox]).start()
    injector.getInstance(classOf[WebServer]).start()
    injector.getInstance(classOf[FolderBillingInbox]).start()
    injector
  }
}

class BacklogModule extends AbstractModule {
  override def configure(): Unit = {
    // Binds mail, push, search, shared files, git, external accounts, webhooks and job user
    // contexts to classes of backlog.stubs or of this server.
    bind(classOf[MailService]).to(classOf[FileMailService])
    bind(classOf[PushNotificationClient]).to(classOf[LoggingPushNotificationClient])
    bind(classOf[FullTextSearchService]).to(classOf[InMemoryFullTextSearchService])
    bind(classOf[SharedFileClient]).to(classOf[FolderSharedFileClient])
    bind(classOf[GitHost]).to(classOf[FolderGitHost])
    bind(classOf[backlog.application.job.WebhookServer]).to(classOf[HttpWebhookServer])
    bind(classOf[backlog.application.job.JobUserContextProvider]).to(classOf[SpaceOwnerJobUserContextProvider])
    bind(classOf[NulabAccountAPIClient]).to(classOf[FileExternalAccountClient])
  }
}

/**
 * On a start with no such space, creates the space of the settings, its admin user and the
 * licence of a new unpaid space.
 */
@Singleton
class Seed @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    spaceRepository: SpaceRepository,
    userRepository: UserRepository,
    licenceRepository: LicenceRepository,
    userMailSettingRepository: UserMailSettingRepository,
    userOriginalDataRepository: UserOriginalDataRepository,
    userSettingRepository: UserSettingRepository,
    userIconService: UserIconService
) {
  import contexts.appOperations

  def run(): Unit = {
    val source   = configuration.source
    val spaceKey = source.getString("space.key", "MYSPACE")
    // Looks up the space by key, MYSPACE by default. Only NoSuchElementException leads to seeding;
    // any other failure propagates out of run.
    val seeded = ioContextProvider.futureLocalTx { implicit io =>
      spaceRepository.spaceOfKey(spaceKey).map(_ => ()).recoverWith {
        case _: NoSuchElementException =>
          for {
            // The space is added first. Later steps use the id of the space that add returns, not
            // the 0 passed in.
            space <- spaceRepository.add(Space(SpaceId(0), spaceKey, source.getString("space.name", spaceKey), None))
            // The admin is built from the space with the configured id, name and mail, and a
            // password hashed by BCrypt with a fresh salt. The admin has the default icon and no
            // creating user.
            admin <- userRepository.add(
              space.addUser(
                userId = source.getString("admin.userId", "admin"),
                password = BCrypt.hashpw(source.getString("admin.password", ""), BCrypt.gensalt()),
                name = source.getString("admin.name", "Administrator"),
                mailAddress = source.getString("admin.mailAddress", ""),
                roleType = Role.Admin,
                icon = Some(userIconService.getDefaultIconPath()),
                createdUser = None
              ))
            // The owner is set only now, because the admin user needs the space before it can
            // exist.
            _ <- spaceRepository.update(space.copy(ownerId = Some(admin.id)))
            // Gives the new space the free licence.
            _ <- licenceRepository.update(Licence.free(space.id))
            // Adds default mail settings, original data and user settings for the admin.
            _ <- userMailSettingRepository.add(UserMailSetting.defaultSettings(admin.id))
            _ <- userOriginalDataRepository.add(UserOriginalData.fromUser(admin, None))
            _ <- userSettingRepository.add(UserSetting.defaultSettings(admin.id))
          } yield ()
      }
    }
    // Await.result rethrows a failed seeding, and throws TimeoutException after 30 seconds.
    Await.result(seeded, 30.seconds)
  }
}
