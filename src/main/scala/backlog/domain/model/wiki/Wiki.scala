/*
 * Holds wiki pages, their attachments and users' recently viewed pages in memory, and renders user
 * text as HTML. Wiki.create and UserRecentWiki.create set ids to 0, and their repository's add
 * replaces that with the table's next id. An attachment's metadata and its bytes sit in two tables
 * under the same id, so add and remove each touch both. A lookup of a page by space goes through
 * the page's project. TextRenderingService picks Markdown or plain escaping from the configured
 * rule or the project's rule.
 */
package backlog.domain.model.wiki

import java.time.ZonedDateTime
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.UserContext
import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ Project, ProjectId, ProjectRepository }
import backlog.domain.model.pullrequest.PullRequestId
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.domain.model.time.Now
import backlog.support.{ IOContext, Table }
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

import scala.concurrent.Future

case class WikiId(value: Int) {
  override def toString: String = value.toString
}

case class Wiki(id: WikiId, spaceId: SpaceId, projectId: ProjectId, name: String, content: Option[String], createdUserId: Option[UserId],
                created: ZonedDateTime, updatedUserId: Option[UserId], updated: ZonedDateTime) {

  /** Keeps each field whose argument is None. */
  def update(name: Option[String], content: Option[String], updatedUserId: Option[UserId]): Wiki =
    // Name and content keep their old values on None, but updatedUserId is replaced as given, None
    // included, and updated is always set to now.
    copy(name = name.getOrElse(this.name), content = content.orElse(this.content), updatedUserId = updatedUserId, updated = Now.zonedDateTime)

  def linkSharedFile(sharedFileId: SharedFileId, userId: UserId): WikiSharedFileLink =
    // The link records this page, the file, the linking user and the current time.
    WikiSharedFileLink(id, sharedFileId, userId, Now.zonedDateTime)
}

object Wiki {
  def create(spaceId: SpaceId, projectId: ProjectId, name: String, content: Option[String], createdUserId: Option[UserId]): Wiki = {
    // Created and updated share one instant, and the creator is also recorded as the last updater.
    val now = Now.zonedDateTime
    create(spaceId, projectId, name, content, createdUserId, now, createdUserId, now)
  }

  def create(spaceId: SpaceId, projectId: ProjectId, name: String, content: Option[String], createdUserId: Option[UserId],
             created: ZonedDateTime, updatedUserId: Option[UserId], updated: ZonedDateTime): Wiki =
    Wiki(WikiId(0), spaceId, projectId, name, content, createdUserId, created, updatedUserId, updated)
}

case class WikiAttachmentId(value: Int) {
  override def toString: String = value.toString
}

case class WikiAttachment(id: WikiAttachmentId, wikiId: WikiId, name: String, size: Long, createdUserId: Option[UserId], created: ZonedDateTime,
                          updatedUserId: Option[UserId], updated: ZonedDateTime)

/** The attachments of the pages, with their bytes. */
@Singleton
class WikiAttachmentRepository {
  private[model] val attachments = new Table[WikiAttachmentId, WikiAttachment](_.id)
  /**
   * The bytes, apart from the metadata and keyed by the same attachment id.
   */
  private val contents = new Table[WikiAttachmentId, (WikiAttachmentId, Array[Byte])](_._1)

  /** The attachment only when it belongs to the page. */
  def attachmentOfId(wikiId: WikiId, attachmentId: WikiAttachmentId)(implicit io: IOContext): Future[WikiAttachment] =
    // An id that belongs to another page is not found, so one page's attachment can't be reached
    // through a different page.
    attachments.one(s"No attachment $attachmentId on wiki $wikiId")(a => a.id == attachmentId && a.wikiId == wikiId)

  def allAttachmentOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[WikiAttachment]] =
    Future.successful(attachments.filter(_.wikiId == wikiId))

  def contentOfId(attachmentId: WikiAttachmentId)(implicit io: IOContext): Future[Array[Byte]] =
    // Fails when no bytes are stored under the id.
    contents.find(_._1 == attachmentId).fold(Future.failed[Array[Byte]](new NoSuchElementException(s"No such attachment: $attachmentId")))(c =>
      Future.successful(c._2))

  def add(attachment: WikiAttachment, content: Array[Byte])(implicit io: IOContext): Future[WikiAttachment] = {
    // The id is drawn from the metadata table and used for both rows; the content is stored first.
    val id = WikiAttachmentId(attachments.nextId())
    contents.put(id -> content)
    attachments.put(attachment.copy(id = id))
  }

  def remove(attachmentId: WikiAttachmentId)(implicit io: IOContext): Future[Unit] = {
    // Both the bytes and the metadata are removed.
    contents.remove(_._1 == attachmentId)
    attachments.remove(_.id == attachmentId)
  }

  /** The ids among ids that still exist. */
  def attachmentIdsOfIds(ids: List[WikiAttachmentId])(implicit io: IOContext): Future[List[WikiAttachmentId]] =
    // Keeps the input order and any duplicates; ids with no attachment are dropped.
    Future.successful(ids.filter(id => attachments.find(_.id == id).isDefined))
}

@Singleton
class WikiRepository @Inject() (projectRepository: ProjectRepository) {
  private[model] val wikis = new Table[WikiId, Wiki](_.id)

  def wikiOfSpaceIdAndId(spaceId: SpaceId, wikiId: WikiId)(implicit io: IOContext): Future[Wiki] =
    wikis.one(s"No such wiki: $wikiId") { w =>
      // The space comes from the page's project, not from the page's own spaceId; a page whose
      // project is not found never matches.
      w.id == wikiId && projectRepository.projects.find(_.id == w.projectId).exists(_.spaceId == spaceId)
    }

  def wikiOfId(wikiId: WikiId)(implicit io: IOContext): Future[Wiki] = wikis.one(s"No such wiki: $wikiId")(_.id == wikiId)

  def allWikisOfProject(spaceId: SpaceId, projectId: ProjectId)(implicit io: IOContext): Future[List[Wiki]] =
    Future.successful(wikis.filter(w => w.spaceId == spaceId && w.projectId == projectId).sortBy(_.name))

  def count(projectId: ProjectId, spaceId: SpaceId)(implicit io: IOContext): Future[Int] =
    Future.successful(wikis.filter(w => w.spaceId == spaceId && w.projectId == projectId).size)

  def add(wiki: Wiki)(implicit io: IOContext): Future[Wiki] = wikis.put(wiki.copy(id = WikiId(wikis.nextId())))

  def update(wiki: Wiki)(implicit io: IOContext): Future[Wiki] = wikis.put(wiki)

  def remove(wikiId: WikiId)(implicit io: IOContext): Future[Unit] = wikis.remove(_.id == wikiId)

  /** The project's pages, the latest updated first, at most limit. */
  def recentlyUpdatedWikis(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[List[Wiki]] =
    // Newest update first, by epoch second; within one second the higher id comes first, e.g.
    // pages 4 and 7 updated in the same second come back as 7, 4.
    Future.successful(wikis.filter(_.projectId == projectId).sortBy(w => (-w.updated.toEpochSecond, -w.id.value)).take(limit))

  /** The page, in any space, without its content. */
  def wikiWithoutContentOfId(wikiId: WikiId)(implicit io: IOContext): Future[Wiki] =
    // Makes no space check; only the returned copy has its content blanked.
    wikis.find(_.id == wikiId).fold(Future.failed[Wiki](new NoSuchElementException(s"No such wiki: $wikiId")))(w => Future.successful(w.copy(content = None)))
}

/**
 * Renders user text as HTML by a text-formatting rule: Markdown (with "- [ ]" checklists) through
 * commonmark, raw HTML escaped; the wiki rule escapes the text and turns line breaks into <br />.
 */
@Singleton
class TextRenderingService @Inject() (configuration: BacklogConfiguration) {
  /**
   * The parser and the renderer share one task-list extension list, so "- [ ]" items are parsed
   * and rendered as checkboxes; escapeHtml(true) escapes raw HTML in the source.
   */
  private val extensions = java.util.Collections.singletonList(TaskListItemsExtension.create())
  private val parser     = Parser.builder().extensions(extensions).build()
  private val renderer   = HtmlRenderer.builder().extensions(extensions).escapeHtml(true).build()

  /** By the configured default rule. */
  def render(text: String): String = render(text, configuration.defaultTextFormattingRule, checklistEnabled = false)

  /** By the project's rule. */
  def render(text: String, project: Project)(implicit ctx: UserContext): String =
    render(text, project.resolveTextFormattingRule(ctx.space, ctx.configuration), checklistEnabled = false)

  /**
   * The DummyImplicit gives this overload a distinct erased signature: without it, this overload
   * and the one with the implicit context would both erase to (String, Project, UserContext).
   */
  def render(text: String, project: Project, ctx: UserContext)(implicit d: DummyImplicit): String = render(text, project)(ctx)

  /** An issue's text; with checklistEnabled its checklist boxes can be ticked. */
  def renderIssueContent(text: String, project: Project, issueId: IssueId, checklistEnabled: Boolean)(implicit ctx: UserContext): String =
    render(text, project.resolveTextFormattingRule(ctx.space, ctx.configuration), checklistEnabled)

  def renderWikiContent(text: String, project: Project, wikiId: WikiId)(implicit ctx: UserContext): String = render(text, project)

  def renderPullRequestContent(text: String, project: Project, pullRequestId: PullRequestId)(implicit ctx: UserContext): String =
    render(text, project)

  private def render(text: String, rule: TextFormattingRule, checklistEnabled: Boolean): String = rule match {
    case TextFormattingRule.Markdown =>
      val html = renderer.render(parser.parse(text))
      // The task-list renderer emits disabled checkboxes; removing the disabled attribute lets
      // them be ticked.
      if (checklistEnabled) html.replace("<input type=\"checkbox\" disabled=\"\"", "<input type=\"checkbox\"") else html
    case TextFormattingRule.Wiki =>
      // & is escaped first, so the entities added afterwards are not escaped a second time. \r\n
      // is tried before a lone \n or \r, so a CRLF gives a single <br />; e.g. "a<b\r\nc" becomes
      // "a&lt;b<br />c".
      text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replaceAll("\r\n|\n|\r", "<br />")
  }
}

case class UserRecentWiki(id: Int, userId: UserId, projectId: ProjectId, wikiId: WikiId, createdUserId: Option[UserId])

object UserRecentWiki {
  def create(userId: UserId, projectId: ProjectId, wikiId: WikiId, createdUserId: Option[UserId]): UserRecentWiki =
    UserRecentWiki(0, userId, projectId, wikiId, createdUserId)
}

@Singleton
class UserRecentWikiRepository {
  private[model] val recents = new Table[Int, UserRecentWiki](_.id)

  /** The user's views, newest first. */
  def recentlyViewedWikis(userId: UserId, pagination: backlog.support.OffsetPagination)(implicit io: IOContext): Future[List[UserRecentWiki]] =
    // Sorted by id, the order in which add assigns ids, before OffsetPagination takes its page.
    Future.successful(pagination.page(recents.filter(_.userId == userId).sortBy(_.id)))

  def remove(userId: UserId, projectId: ProjectId, wikiId: WikiId)(implicit io: IOContext): Future[Unit] =
    // Removes every matching view, however many times the page was recorded.
    recents.remove(r => r.userId == userId && r.projectId == projectId && r.wikiId == wikiId)

  def add(recent: UserRecentWiki)(implicit io: IOContext): Future[UserRecentWiki] = recents.put(recent.copy(id = recents.nextId()))
}
