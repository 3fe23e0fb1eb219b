/*
 * Handles an issue posted by mail as a job: execute reads the raw mail source from the blob
 * parameters and the envelope recipient from the string parameters, then passes both to the mail
 * service for analysis.
 */
package backlog.application.job

import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ Job, JobContext }
import backlog.domain.model.mail.MailService
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

class IssuePostMailJob @Inject() (configuration: BacklogConfiguration, mailService: MailService) extends Job with LazyLogging {

  override val name: String = IssuePostMailJob.name

  override def permits: Int = configuration.job.issuePostMailJobPermits

  override def execute(jobContext: JobContext): Future[Unit] = {
    // Both parameters are required; a missing one ends the match with a MatchError.
    val mailSource = jobContext.blobParameter(IssuePostMailJob.PARAM_MAIL_SOURCE) match {
      case Some(value) => value
    }
    val envelopeRecipientAddress = jobContext.parameter(IssuePostMailJob.PARAM_ENVELOPE_RECIPIENT_ADDRESS) match {
      case Some(value) => value
    }
    logger.info(s"$jobContext add issue by mail start.")
    // The analysis runs before execute returns, and its result is discarded; the returned Future
    // is already completed.
    mailService.analyzeIssuePostMail(mailSource, envelopeRecipientAddress)
    Future.successful(())
  }

}

object IssuePostMailJob {
  val name: String                               = "jp.co.nulab.backlog.job.IssuePostMailJob"
  val PARAM_MAIL_SOURCE: String                  = "mailSource"
  val PARAM_ENVELOPE_RECIPIENT_ADDRESS: String   = "envelopeRecipientAddress"

}
