package backlog.stubs

// Stand-in for the incoming mail server: each file put into the folder of the setting mail.inDir
// is a received mail (RFC 822). For each one the job that adds its issue is queued, with the mail
// and its first To address as the envelope recipient; then the file is moved aside into the
// folder's received/.

import java.nio.file.{ Files, Paths, StandardCopyOption }
import java.util.concurrent.{ Executors, TimeUnit }
import javax.inject.{ Inject, Singleton }

import backlog.application.job.IssuePostMailJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.{ JobContext, JobQueueId, JobService }
import backlog.domain.model.mail.IssuePostMail

import scala.collection.JavaConverters._
import scala.util.Try

@Singleton
class FolderMailInbox @Inject() (configuration: BacklogConfiguration, jobService: JobService) {
  private val inbox     = Paths.get(configuration.source.getString("mail.inDir", "target/inbox"))
  private val scheduler = Executors.newSingleThreadScheduledExecutor { r => val t = new Thread(r, "mail-inbox"); t.setDaemon(true); t }

  def start(): Unit =
    scheduler.scheduleWithFixedDelay(() => receive(), 0, configuration.source.getInt("job.pollMillis", 500).toLong, TimeUnit.MILLISECONDS)

  private def receive(): Unit = {
    val received = Files.createDirectories(inbox.resolve("received"))
    val list     = Files.list(inbox)
    val mails    = try list.iterator.asScala.filter(Files.isRegularFile(_)).toList.sorted finally list.close()
    mails.foreach { file =>
      val source = Files.readAllBytes(file)
      val to     = Try(IssuePostMail.parse(source).to.head).getOrElse("")
      jobService.queueJob(IssuePostMailJob.name, JobContext(JobQueueId.undefined,
        Map(IssuePostMailJob.PARAM_ENVELOPE_RECIPIENT_ADDRESS -> to), Map(IssuePostMailJob.PARAM_MAIL_SOURCE -> source)))
      Files.move(file, received.resolve(file.getFileName), StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
