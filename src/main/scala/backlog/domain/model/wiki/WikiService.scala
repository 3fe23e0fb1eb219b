/*
 * Carries out page creation, update and deletion with what follows each, and keeps the pages'
 * tags, history, file links and attachments. After a page is stored, its tags are rebuilt from its
 * name. announce then stores a project activity, queues the webhook and indexing jobs, and mails
 * the other project members when asked. An update first saves the old page as a history entry.
 * WikiAttachmentService moves temporary uploads onto a page within the licence's storage limit and
 * adjusts disk usage as it goes.
 */
package backlog.domain.model.wiki

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.application.job.IndexingPageJob
import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ ProjectActivity, ProjectActivityRepository }
import backlog.domain.model.error.StorageLimitException
import backlog.domain.model.job.JobService
import backlog.domain.model.licence.Licence
import backlog.domain.model.mail.MailService
import backlog.domain.model.project.{ ProjectId, ProjectUserRepository }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{ DiskUsageRepository, DiskUsageService, DiskUsageType, UserId }
import backlog.domain.model.temp.{ TemporaryAttachment, TemporaryAttachmentRepository }
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Pagination, Table }

import scala.concurrent.{ ExecutionContext, Future }

/** What the page-indexing job does with a page. */
sealed abstract class JobPageUpdatedType(val id: Int)

object JobPageUpdatedType {
  case object Created extends JobPageUpdatedType(1)
  case object Updated extends JobPageUpdatedType(2)
  case object Deleted extends JobPageUpdatedType(3)

  /**
   * Ids 1, 2 and 3 map to Created, Updated and Deleted; any other id throws NoSuchElementException
   * from get.
   */
  def apply(id: Int): JobPageUpdatedType = List(Created, Updated, Deleted).find(_.id == id).get
}

case class Tag(id: Int, projectId: ProjectId, name: String)

/** The tags of the pages. */
@Singleton
class TagRepository {
  private val tags     = new Table[Int, Tag](_.id)
  /**
   * Page-tag links as (page id, tag id) pairs, each keyed by itself.
   */
  private val wikiTags = new Table[(WikiId, Int), (WikiId, Int)](identity)

  def allTagsOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[Tag]] = {
    val ids = wikiTags.filter(_._1 == wikiId).map(_._2)
    Future.successful(tags.filter(t => ids.contains(t.id)))
  }

  def allTagsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Tag]] = Future.successful(tags.filter(_.projectId == projectId))

  /** The page's tags become the named ones; a project keeps one tag of a name. */
  def replaceTagsOfWiki(wiki: Wiki, names: List[String])(implicit io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      // All of the page's links go first, so tags no longer named are unlinked; the tags
      // themselves stay in the project.
      _      <- wikiTags.remove(_._1 == wiki.id)
      // Duplicate names collapse first. An existing project tag with the name is reused; otherwise
      // a new tag gets the next id. E.g. names a, b, a with a already in the project reuse a and
      // create only b.
      stored <- Future.traverse(names.distinct) { name =>
        tags.find(t => t.projectId == wiki.projectId && t.name == name).fold(tags.put(Tag(tags.nextId(), wiki.projectId, name)))(Future.successful)
      }
      _      <- Future.traverse(stored)(tag => wikiTags.put(wiki.id -> tag.id))
    } yield ()
}

/** A former version of a page: what it was before an update. */
case class WikiHistory(id: Int, wikiId: WikiId, name: String, content: Option[String], version: Int, createdUserId: Option[UserId],
                       created: ZonedDateTime)

@Singleton
class WikiHistoryRepository {
  private[model] val histories = new Table[Int, WikiHistory](_.id)

  def allHistoryOfWiki(wikiId: WikiId, pagination: Pagination)(implicit io: IOContext): Future[List[WikiHistory]] =
    // Each history's id is the key handed to Pagination.
    Future.successful(pagination.page(histories.filter(_.wikiId == wikiId))(_.id.toLong))

  def add(history: WikiHistory)(implicit io: IOContext): Future[WikiHistory] = histories.put(history.copy(id = histories.nextId()))
}

case class WikiSharedFileLink(wikiId: WikiId, sharedFileId: SharedFileId, createdUserId: UserId, created: ZonedDateTime)

@Singleton
class WikiSharedFileLinkRepository {
  /**
   * Keyed by the pair of page and file, so each pair has one key.
   */
  private[model] val links = new Table[(WikiId, SharedFileId), WikiSharedFileLink](l => (l.wikiId, l.sharedFileId))

  def add(link: WikiSharedFileLink)(implicit io: IOContext): Future[WikiSharedFileLink] = links.put(link)

  def remove(wikiId: WikiId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[Unit] =
    links.remove(l => l.wikiId == wikiId && l.sharedFileId == sharedFileId)
}

/**
 * What every change of a page brings along: its activity, the webhook and index jobs, its
 * history, and the mail to the project's other members when asked.
 */
@Singleton
class WikiService @Inject() (
    wikiRepository: WikiRepository,
    wikiHistoryRepository: WikiHistoryRepository,
    userRecentWikiRepository: UserRecentWikiRepository,
    projectActivityRepository: ProjectActivityRepository,
    projectUserRepository: ProjectUserRepository,
    jobService: JobService,
    mailService: MailService,
    tagRepository: TagRepository
) {

  /**
   * \G pins each match to the end of the previous one, and the first to the start, so only the
   * leading run of bracketed words counts. "[a] x [b]" gives only a, "Intro [draft]" gives none,
   * and empty brackets end the run.
   */
  private val TagName = """\G\s*\[([^\[\]]+)\]""".r

  /** A page's tags are the bracketed words that begin its name: "[spec][login] Sign-in flow". */
  private def replaceTags(wiki: Wiki)(implicit io: IOContext, ec: ExecutionContext): Future[Unit] =
    tagRepository.replaceTagsOfWiki(wiki, TagName.findAllMatchIn(wiki.name).map(_.group(1)).toList)

  private def announce(activity: ProjectActivity, wiki: Wiki, updatedType: JobPageUpdatedType, mailNotify: Boolean)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      stored  <- projectActivityRepository.add(activity)
      // Int.MaxValue as the limit takes every member; with mailNotify false, nobody is mailed.
      members <- if (mailNotify) projectUserRepository.allProjectUsersOfProjectOrderByActive(wiki.projectId, Int.MaxValue) else Future.successful(Nil)
    } yield {
      // Runs only after the activity is stored, and the webhook job gets the stored activity.
      jobService.queueRequestWebhookJob(stored)
      jobService.queueJob(IndexingPageJob.name, IndexingPageJob.createJobContext(wiki.id, updatedType))
      // The acting user is never mailed, and no mail goes out when nobody else is left.
      val to = members.map(_.user).filterNot(_.id == ctx.user.id)
      if (to.nonEmpty) mailService.sendWikiMail(wiki, to)
    }

  def addWiki(wiki: Wiki, mailNotify: Boolean)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Wiki] =
    for {
      // Stored first so the page has its id before the tags, the activity and the index job use
      // it.
      added <- wikiRepository.add(wiki)
      _     <- replaceTags(added)
      _     <- announce(ProjectActivity.wikiCreated(added), added, JobPageUpdatedType.Created, mailNotify)
    } yield added

  /** The stored page becomes a history entry; the page's first version is 1. */
  def updateWiki(modified: Wiki, old: Wiki, mailNotify: Boolean)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Wiki] = {
    // Counted before the old page is saved: with no histories yet, the old page becomes version 1
    // and the activity reports version 2.
    val version = wikiHistoryRepository.histories.filter(_.wikiId == old.id).size + 1
    for {
      // The history takes the old page's last updater and update time as its creator and creation
      // time.
      _       <- wikiHistoryRepository.add(WikiHistory(0, old.id, old.name, old.content, version, old.updatedUserId, old.updated))
      updated <- wikiRepository.update(modified)
      _       <- replaceTags(updated)
      _       <- announce(ProjectActivity.wikiUpdated(old, updated, version + 1), updated, JobPageUpdatedType.Updated, mailNotify)
    } yield updated
  }

  /** The page leaves the users' recently viewed pages too. */
  def deleteWiki(wiki: Wiki, mailNotify: Boolean)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      _ <- wikiRepository.remove(wiki.id)
      // Removes every user's recent views of the page.
      _ <- userRecentWikiRepository.recents.remove(_.wikiId == wiki.id)
      _ <- announce(ProjectActivity.wikiDeleted(wiki, Some(ctx.user.id)), wiki, JobPageUpdatedType.Deleted, mailNotify)
    } yield ()
}

@Singleton
class WikiAttachmentService @Inject() (
    wikiAttachmentRepository: WikiAttachmentRepository,
    temporaryAttachmentRepository: TemporaryAttachmentRepository,
    diskUsageRepository: DiskUsageRepository,
    diskUsageService: DiskUsageService
) {

  /** Turns the temporary attachments into the page's, within the licence's storage; the temporary ones go. */
  def add(temporaryAttachments: List[TemporaryAttachment], wiki: Wiki, licence: Licence)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[List[WikiAttachment]] =
    diskUsageService.spaceUsageOf(ctx.space.id, DiskUsageType.TypeFile).flatMap { used =>
      // The whole batch is checked against the space's file usage before anything changes. E.g. 90
      // used plus uploads of 4 and 6 asks the licence about 100; a refusal fails with
      // StorageLimitException.
      if (!licence.checkAttachmentLimit(used + temporaryAttachments.map(_.size.toLong).sum)) Future.failed(new StorageLimitException)
      else
        Future.traverse(temporaryAttachments) { t =>
          val now = Now.zonedDateTime
          diskUsageRepository.addUsage(wiki.projectId, DiskUsageType.TypeFile, t.size.toLong)
          temporaryAttachmentRepository.remove(t.id)
          // Usage is charged to the page's project; an upload without content becomes an empty
          // byte array but keeps its recorded size.
          wikiAttachmentRepository.add(WikiAttachment(WikiAttachmentId(0), wiki.id, t.filename, t.size.toLong, Some(ctx.user.id), now,
            Some(ctx.user.id), now), t.content.getOrElse(Array.emptyByteArray))
        }
    }

  def delete(attachments: List[WikiAttachment], wiki: Wiki, licence: Licence)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    Future.traverse(attachments) { a =>
      // Usage drops by each attachment's size as it is removed.
      diskUsageRepository.addUsage(wiki.projectId, DiskUsageType.TypeFile, -a.size)
      wikiAttachmentRepository.remove(a.id)
    }.map(_ => ())
}
