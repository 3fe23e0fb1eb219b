package backlog.domain.model.mail

import java.io.ByteArrayInputStream
import java.util.Properties
import javax.inject.{ Inject, Singleton }

import backlog.application.api.issue.AddIssueCommand
import backlog.domain.model.UserContext
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.issue.{ Issue, IssueService }
import backlog.domain.model.project.{ IssueTypeRepository, ProjectRepository, ProjectUserRepository }
import backlog.domain.model.space.UserRepository
import backlog.domain.model.time.Now
import backlog.support.{ FlagQuery, IOContext }
import jakarta.mail.{ Address, Message, Multipart, Part, Session }
import jakarta.mail.internet.{ InternetAddress, MimeMessage }

import scala.concurrent.{ ExecutionContext, Future }

/** A raw incoming mail read for an issue: its sender, its recipients, its subject and its plain text. */
case class IssuePostMail(from: List[String], to: List[String], subject: String, text: String)

object IssuePostMail {
  def parse(mailSource: Array[Byte]): IssuePostMail = {
    val message = new MimeMessage(Session.getInstance(new Properties), new ByteArrayInputStream(mailSource))
    def addresses(all: Array[Address]) = Option(all).toList.flatten.collect { case a: InternetAddress => a.getAddress }
    IssuePostMail(addresses(message.getFrom), addresses(message.getRecipients(Message.RecipientType.TO)),
      Option(message.getSubject).getOrElse(""), text(message).trim)
  }

  /** The first text/plain part. */
  private def text(part: Part): String = part.getContent match {
    case s: String if part.isMimeType("text/plain") => s
    case m: Multipart => (0 until m.getCount).map(i => text(m.getBodyPart(i))).find(_.nonEmpty).getOrElse("")
    case _ => ""
  }
}

/**
 * Adds the issue of an incoming mail: the sender is the reporter (a user of the space with that
 * mail address, a member of the project), the first of the envelope recipient and the To
 * addresses whose name before the @ is a project key names the project; the subject is the
 * summary and the text the description. The issue takes the project's first issue type.
 */
@Singleton
class IssuePostMailService @Inject() (
    userRepository: UserRepository,
    projectRepository: ProjectRepository,
    projectUserRepository: ProjectUserRepository,
    issueTypeRepository: IssueTypeRepository,
    issueService: IssueService
) {

  def addIssue(mailSource: Array[Byte], envelopeRecipientAddress: String)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Issue] = {
    val mail = IssuePostMail.parse(mailSource)
    for {
      users    <- userRepository.allUsers(ctx.space.id, FlagQuery.True)
      reporter  = users.find(u => mail.from.exists(_.equalsIgnoreCase(u.mailAddress))).getOrElse(throw new NoSuchElementException(s"No user of ${mail.from}"))
      projects <- projectRepository.allProjectsOfSpaceId(ctx.space.id, FlagQuery.False)
      project   = (envelopeRecipientAddress :: mail.to).flatMap(a => projects.find(_.projectKey.equalsIgnoreCase(a.takeWhile(_ != '@')))).headOption
        .getOrElse(throw new NoSuchElementException(s"No project of ${mail.to}"))
      member   <- projectUserRepository.isMemberOfProject(project.id, reporter.id)
      types    <- issueTypeRepository.allIssueTypesOfProjectId(project.id)
      issue    <- if (!member) Future.failed(UnauthorizedOperationException(s"${reporter.userId} is no member of ${project.projectKey}"))
      else issueService.addIssue(project, AddIssueCommand(project.id, mail.subject, description = Some(mail.text).filter(_.nonEmpty),
        issueTypeId = types.head.id), Nil, reporter, Now.zonedDateTime)
    } yield issue
  }
}
