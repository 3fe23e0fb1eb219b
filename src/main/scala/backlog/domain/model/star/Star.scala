/*
 * Models stars, which a presenter gives to the receiver of an issue, an issue comment, a page, a
 * pull request or a pull-request comment, and keeps them in memory. Each Star factory builds its
 * kind's URL and title through Urls and hands them to addToUrl, which sets the id to 0 and stamps
 * the current time. StarRepository.add then replaces that id with the table's next one. Lookups
 * match a stored star's url as an exact string, so the URL built when a star is added must equal
 * the one built when its stars are listed. Star notices sit in their own table, keyed by the id of
 * the star they announce.
 */
package backlog.domain.model.star

import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.Singleton

import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestComment }
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.domain.model.wiki.Wiki
import backlog.support.{ IOContext, Pagination, Table }

import scala.concurrent.Future

/**
 * Wraps a star's integer id; toString prints the bare number, so messages such as "No such star:
 * 12" read plainly.
 */
case class StarId(value: Int) {
  override def toString: String = value.toString
}

/** A star from the presenter to the receiver, the author of what the url shows. */
case class Star(id: StarId, url: String, title: String, comment: Option[String], projectId: Option[ProjectId], receiverId: UserId,
                presenterId: Option[UserId], created: ZonedDateTime)

object Star {
  /**
   * The factory and the repository both use these, so adding and listing build the same string;
   * e.g. issue key PRJ-3 gives <baseUrl>/view/PRJ-3, and its comment 7 gives
   * <baseUrl>/view/PRJ-3#comment-7.
   */
  private[star] object Urls {
    def issue(baseUrl: String, issue: Issue) = s"$baseUrl/view/${issue.issueKey}"
    def comment(baseUrl: String, issue: Issue, comment: Comment) = s"${this.issue(baseUrl, issue)}#comment-${comment.id}"
    def wiki(baseUrl: String, wiki: Wiki) = s"$baseUrl/alias/wiki/${wiki.id}"
    def pullRequest(baseUrl: String, project: Project, repository: GitRepository, pullRequest: PullRequest) =
      s"$baseUrl/git/${project.projectKey}/${repository.name}/pullRequests/${pullRequest.number}"
  }

  /**
   * Every factory below ends here; StarRepository.add replaces the id 0, and created is the
   * current UTC time from Now.
   */
  def addToUrl(url: String, title: String, comment: Option[String], projectId: Option[ProjectId], receiverId: UserId, presenterId: UserId): Star =
    Star(StarId(0), url, title, comment, projectId, receiverId, Some(presenterId), Now.zonedDateTime)

  def addToIssue(baseUrl: String, issue: Issue, comment: Option[String], project: Project, receiverId: UserId, presenterId: UserId): Star =
    addToUrl(Urls.issue(baseUrl, issue), s"[${issue.issueKey}] ${issue.summary}", comment, Some(project.id), receiverId, presenterId)

  def addToComment(baseUrl: String, issue: Issue, issueComment: Comment, comment: Option[String], project: Project, receiverId: UserId,
                   presenterId: UserId): Star =
    // A comment's star shares the issue's title, but its URL carries the comment anchor, so it is
    // listed apart from the stars on the issue itself.
    addToUrl(Urls.comment(baseUrl, issue, issueComment), s"[${issue.issueKey}] ${issue.summary}", comment, Some(project.id), receiverId,
      presenterId)

  def addToWiki(baseUrl: String, wiki: Wiki, comment: Option[String], project: Project, receiverId: UserId, presenterId: UserId): Star =
    addToUrl(Urls.wiki(baseUrl, wiki), wiki.name, comment, Some(project.id), receiverId, presenterId)

  def addToPullRequest(baseUrl: String, repository: GitRepository, pullRequest: PullRequest, comment: Option[String], project: Project,
                       receiverId: UserId, presenterId: UserId): Star =
    // Titled by repository name and number; e.g. repository app and pull request 12 give "app#12".
    addToUrl(Urls.pullRequest(baseUrl, project, repository, pullRequest), s"${repository.name}#${pullRequest.number}", comment,
      Some(project.id), receiverId, presenterId)

  def addToPullRequestComment(baseUrl: String, repository: GitRepository, pullRequest: PullRequest, pullRequestComment: PullRequestComment,
                              comment: Option[String], project: Project, receiverId: UserId, presenterId: UserId): Star =
    // Builds the pull-request URL plus a comment anchor inline; allStarOfPullRequestComment builds
    // the same string, and it must do so for these stars to be found.
    addToUrl(s"${Urls.pullRequest(baseUrl, project, repository, pullRequest)}#comment-${pullRequestComment.id}",
      s"${repository.name}#${pullRequest.number}", comment, Some(project.id), receiverId, presenterId)
}

/** The notice of a star to its receiver. */
case class StarNotify(star: Star, alreadyRead: Boolean = false)

@Singleton
class StarNotifyRepository {
  private val notices = new Table[StarId, StarNotify](_.star.id)

  def add(starNotify: StarNotify)(implicit io: IOContext): Future[StarNotify] = notices.put(starNotify)
}

@Singleton
class StarRepository {
  import Star.Urls

  private val stars = new Table[StarId, Star](_.id)

  /**
   * Exact string match: a URL with another base or anchor finds nothing.
   */
  private def ofUrl(url: String) = Future.successful(stars.filter(_.url == url))

  /**
   * The incoming id is ignored and replaced by the table's next one.
   */
  def add(star: Star)(implicit io: IOContext): Future[Star] = stars.put(star.copy(id = StarId(stars.nextId())))

  def allStarOfIssue(baseUrl: String, project: Project, issue: Issue)(implicit io: IOContext): Future[List[Star]] = ofUrl(Urls.issue(baseUrl, issue))

  def allStarOfComment(baseUrl: String, project: Project, issue: Issue, comment: Comment)(implicit io: IOContext): Future[List[Star]] =
    ofUrl(Urls.comment(baseUrl, issue, comment))

  def allStarOfWiki(baseUrl: String, wiki: Wiki)(implicit io: IOContext): Future[List[Star]] = ofUrl(Urls.wiki(baseUrl, wiki))

  def allStarOfPullRequest(baseUrl: String, project: Project, gitRepository: GitRepository, pullRequest: PullRequest)(
      implicit io: IOContext): Future[List[Star]] =
    ofUrl(Urls.pullRequest(baseUrl, project, gitRepository, pullRequest))

  def allStarOfPullRequestComment(baseUrl: String, project: Project, gitRepository: GitRepository, pullRequest: PullRequest,
                                  comment: PullRequestComment)(implicit io: IOContext): Future[List[Star]] =
    ofUrl(s"${Urls.pullRequest(baseUrl, project, gitRepository, pullRequest)}#comment-${comment.id}")

  /** The stars the user received within the projects. */
  def allStarsOfAward(projectIds: List[ProjectId], userId: UserId, pagination: Pagination)(implicit io: IOContext): Future[List[Star]] =
    // A star without a project never matches; each star's numeric id is the key handed to
    // Pagination.
    Future.successful(pagination.page(stars.filter(s => s.receiverId == userId && s.projectId.exists(projectIds.contains)))(_.id.value.toLong))

  /** The stars the user received from since to until, both days included. */
  def countByAwardId(userId: UserId, since: Option[LocalDate], until: Option[LocalDate])(implicit io: IOContext): Future[Int] =
    // Each star's day is taken in the zone of its created time, which addToUrl stamps in UTC; a
    // None bound sets no limit. E.g. since 1 March and until 31 March count stars created on 1
    // March and on 31 March.
    Future.successful(stars.filter { s =>
      val day = s.created.toLocalDate
      s.receiverId == userId && since.forall(!day.isBefore(_)) && until.forall(!day.isAfter(_))
    }.size)

  def allStarOfUrls(urls: List[String], projectIds: List[ProjectId])(implicit io: IOContext): Future[List[Star]] =
    // Both the URL and the project must match, so stars without a project are left out.
    Future.successful(stars.filter(s => urls.contains(s.url) && s.projectId.exists(projectIds.contains)))

  def starOfIdAndPresenterId(starId: StarId, presenterId: UserId)(implicit io: IOContext): Future[Star] =
    // A star with no presenter never matches, so only the named presenter finds it.
    stars.one(s"No such star: $starId")(s => s.id == starId && s.presenterId.contains(presenterId))

  def remove(starId: StarId)(implicit io: IOContext): Future[Unit] = stars.remove(_.id == starId)
}
