package backlog.domain.model.mail

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.space.User
import backlog.domain.model.wiki.Wiki

/**
 * Sending mail goes through an outside server; see stubs/ for the stand-in.
 */
trait MailService {
  def sendAddUserMail(user: User, password: String)(implicit ctx: UserContext): Unit

  /** Tells the users of the issue, or of its comment. */
  def sendIssueMail(issue: Issue, comment: Option[Comment], to: List[User])(implicit ctx: UserContext): Unit

  /** Tells the users of the wiki page's change. */
  def sendWikiMail(wiki: Wiki, to: List[User])(implicit ctx: UserContext): Unit

  /** Adds the issue that an incoming mail, delivered to the envelope recipient address, describes. */
  def analyzeIssuePostMail(mailSource: Array[Byte], envelopeRecipientAddress: String): Unit
}
