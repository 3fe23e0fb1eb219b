package backlog.stubs

// Stand-in for the incoming mail server: each file put into the folder of the setting mail.inDir
// is a received mail (RFC 822). For each one the job that adds its issue is queued, with the mail
// and its first To address as the envelope recipient; then the file is moved aside into the
// folder's received/.

import java.nio.file.{ Files, Paths, StandardCopyOption }
import javax.inject.{ Inject, Singleton }

import backlog.application.job.IssuePostMailJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ JobContext, JobQueueId, JobService }
import backlog.domain.model.mail.IssuePostMail

import scala.util.Try

@Singleton
class FolderMailInbox @Inject() (configuration: BacklogConfiguration, jobService: JobService) {
  private val inbox    = Paths.get(configuration.source.getString("mail.inDir", "target/inbox"))
  private val received = inbox.resolve("received")

  def start(): Unit = {
    Files.createDirectories(received)
    FolderPolling.start(inbox, "mail-inbox", configuration.source.getInt("job.pollMillis", 500).toLong) { file =>
      val source = Files.readAllBytes(file)
      val to     = Try(IssuePostMail.parse(source).to.head).getOrElse("")
      jobService.queueJob(IssuePostMailJob.name, JobContext(JobQueueId.undefined,
        Map(IssuePostMailJob.PARAM_ENVELOPE_RECIPIENT_ADDRESS -> to), Map(IssuePostMailJob.PARAM_MAIL_SOURCE -> source)))
      Files.move(file, Files.createDirectories(received).resolve(file.getFileName), StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
