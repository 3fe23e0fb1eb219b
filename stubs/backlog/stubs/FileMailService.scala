/*
 * Each mail is a UTF-8 .eml file in mail.outDir, named by the current time and a counter so names
 * stay unique. It holds a To line, a Subject line and the body, with one file per recipient.
 */
package backlog.stubs

// Stand-in for the outside mail server: each mail is written as a file into the folder of the
// setting mail.outDir instead of being sent. An incoming mail that asks for an issue is handed to
// the issue-post-mail service of the main code.

import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Paths }
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.{ Inject, Provider, Singleton }

import backlog.application.job.JobUserContextProvider
import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.mail.{ IssuePostMailService, MailService }
import backlog.domain.model.space.User
import backlog.domain.model.wiki.Wiki
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class FileMailService @Inject() (configuration: BacklogConfiguration, contexts: Contexts, ioContextProvider: IOContextProvider,
    jobUserContextProvider: Provider[JobUserContextProvider], issuePostMailService: Provider[IssuePostMailService]) extends MailService {
  private val count = new AtomicInteger()

  private def write(to: String, subject: String, body: String): Unit = {
    val dir = Files.createDirectories(Paths.get(configuration.source.getString("mail.outDir", "target/mail")))
    val text = s"To: $to\nSubject: $subject\n\n$body\n"
    Files.write(dir.resolve(s"${System.currentTimeMillis()}-${count.incrementAndGet()}.eml"), text.getBytes(StandardCharsets.UTF_8))
  }

  override def sendIssueMail(issue: Issue, comment: Option[Comment], to: List[User])(implicit ctx: UserContext): Unit =
    to.foreach { user =>
      write(user.mailAddress, ctx.messages("mail.issue.subject", issue.issueKey, issue.summary),
        comment.flatMap(_.content).orElse(issue.description).getOrElse(""))
    }

  override def sendAddUserMail(user: User, password: String)(implicit ctx: UserContext): Unit =
    write(user.mailAddress, ctx.messages("mail.addUser.subject", ctx.space.name),
      ctx.messages("mail.addUser.body", user.name, user.userId, password))

  override def sendWikiMail(wiki: Wiki, to: List[User])(implicit ctx: UserContext): Unit =
    to.foreach(user => write(user.mailAddress, ctx.messages("mail.wiki.subject", wiki.name), wiki.content.getOrElse("")))

  override def analyzeIssuePostMail(mailSource: Array[Byte], envelopeRecipientAddress: String): Unit = {
    val ctx = jobUserContextProvider.get().get()
    Await.result(ioContextProvider.futureLocalTx(io => issuePostMailService.get().addIssue(mailSource, envelopeRecipientAddress)(ctx, io, contexts.appOperations)), 30.seconds)
  }
}
