/*
 * Loads the application's settings once, at construction, from backlog.properties on the classpath
 * and exposes them as typed fields with defaults. Source does the lookup and conversion.
 * JobPermits and Git group related settings and read through the same Source. A setting that
 * cannot be converted makes construction throw.
 */
package backlog.domain.model.config

import java.util.Properties
import javax.inject.Singleton

/**
 * The settings of backlog.properties; a system property of the same name overrides a setting.
 */
@Singleton
class BacklogConfiguration {

  /**
   * Shared with the nested groups below, so the file is read once per configuration instance.
   */
  val source: BacklogConfiguration.Source = new BacklogConfiguration.Source

  val internalAPIKey: String = source.getString("backlog.internalAPIKey", "")
  val scheme: String = source.getString("backlog.scheme", "http")
  /**
   * Comma-separated names are trimmed and blanks dropped: " a, ,b" gives List(a, b), and an unset
   * key gives Nil.
   */
  val defaultIconNames: List[String] = source.getString("backlog.defaultIconNames", "").split(",").map(_.trim).filter(_.nonEmpty).toList
  val temporaryAttachmentMaxNum: Int          = source.getInt("backlog.temporaryAttachment.maxNum", 100)
  /**
   * Read as an Int and only then widened, so a value beyond Int range fails even though the field
   * is a Long.
   */
  val temporaryAttachmentExpiredMinutes: Long = source.getInt("backlog.temporaryAttachment.expiredMinutes", 60).toLong

  val job: BacklogConfiguration.JobPermits = new BacklogConfiguration.JobPermits(source)

  val defaultTextFormattingRule: TextFormattingRule =
    // A key that fromKey does not recognise falls back to Markdown.
    TextFormattingRule.fromKey(source.getString("backlog.textFormattingRule", "")).getOrElse(TextFormattingRule.Markdown)

  val git: BacklogConfiguration.Git = new BacklogConfiguration.Git(source)
  val attachmentArchiveFileSuffix: String = source.getString("backlog.attachmentArchiveFileSuffix", "_files")
  val sharedFileArchiveFileSuffix: String = source.getString("backlog.sharedFileArchiveFileSuffix", "_sharedFiles")
  /**
   * Read as a string and converted with toLong, so unlike the Int settings this one may exceed Int
   * range.
   */
  val archiveFileSizeLimit: Long          = source.getString("backlog.archiveFileSizeLimit", "104857600").toLong
}

object BacklogConfiguration {

  /** How many runs of each job may go at once. */
  class JobPermits(source: Source) {
    /**
     * Each job reads job.<name>.permits and defaults to 1, so with no setting every job runs one
     * at a time.
     */
    private def permits(job: String) = source.getInt(s"job.$job.permits", 1)

    val deleteJobQueueJobPermits: Int     = permits("deleteJobQueue")
    val deleteLoginHistoryJobPermits: Int = permits("deleteLoginHistory")
    val deleteProjectJobPermits: Int      = permits("deleteProject")
    val indexingIssueJobPermits: Int      = permits("indexingIssue")
    val unIndexingIssueJobPermits: Int    = permits("unIndexingIssue")
    val deleteSolrIssueIndexJobPermits: Int = permits("deleteSolrIssueIndex")
    val indexingPageJobPermits: Int       = permits("indexingPage")
    val requestWebhookJobPermits: Int     = permits("requestWebhook")
    val issuePostMailJobPermits: Int      = permits("issuePostMail")
    val inactivateSpaceJobPermits: Int    = permits("inactivateSpace")
  }

  class Source {
    /**
     * Properties.load(InputStream) reads the file as ISO 8859-1; a missing resource makes the load
     * or the close throw, failing construction.
     */
    private val file = {
      val props = new Properties()
      val in = getClass.getResourceAsStream("/backlog.properties")
      try props.load(in) finally in.close()
      props
    }

    /**
     * Lookup order: system property, then the file, then the default.
     */
    def getString(key: String, default: String): String = sys.props.getOrElse(key, file.getProperty(key, default))

    /**
     * toBoolean accepts only true or false, ignoring case; any other text throws.
     */
    def getBoolean(key: String, default: Boolean): Boolean = getString(key, default.toString).toBoolean

    /**
     * A non-numeric value throws NumberFormatException while the field is initialised, so one bad
     * setting fails the whole configuration.
     */
    def getInt(key: String, default: Int): Int = getString(key, default.toString).toInt
  }

  /** The clone URLs of a repository: the project key and the repository name fill the two %s. */
  class Git(source: Source) {
    val gitSSHUrlPattern: String  = source.getString("backlog.git.sshUrlPattern", "git@localhost:%s/%s.git")
    val gitHttpUrlPattern: String = source.getString("backlog.git.httpUrlPattern", "http://localhost/git/%s/%s.git")
  }
}
