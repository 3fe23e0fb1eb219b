/*
 * Gathers everything the issue view page needs: page-frame DTOs, the issue and its project, the
 * formatted description and custom fields, attachments, shared files, watch and comment state, and
 * upload limits. Mixins add attachment-upload, flash-message and action-tracking behaviour, and
 * the methods derive archive file names and the top issue of a family.
 */
package backlog
package application.web.issue

import application.web.common._
import application.web.tracking.IssueActionTracking
import domain.model._
import domain.model.issue.{ Attachment, Issue }
import domain.model.project.{ Project, ProjectTheme }
import domain.model.sharedfile.SharedFile

case class ViewIssueContents(
    headerDto: HeaderDto,
    projectNavDto: NewProjectNavDto,
    projectHeaderDto: ProjectHeaderDto,
    flashMessageDto: FlashMessageDto,
    naviHelper: IssueNaviHelper,
    projectTheme: ProjectTheme,
    project: Project,
    projectUsers: List[SelectItem],
    issue: Issue,
    formattedDescription: String,
    isParentIssue: Boolean,
    customFieldValues: List[CustomFieldDto],
    attachments: List[Attachment],
    sharedFiles: List[SharedFile],
    parentIssue: Option[Issue],
    query: Option[String],
    isWatching: Boolean,
    numComment: Int,
    recentReadTime: String,
    canAddAttachmentToSpace: Boolean,
    canAddAttachmentToIssue: Boolean,
    attachmentAmount: Long,
    holidaysJson: String,
    autosaveSuccess: Boolean,
    sourceViewIssue: Option[String],
    archiveFileSizeLimit: Long,
    isConflicted: Boolean,
    isInvalidToken: Boolean,
    dialogMode: Boolean) extends ProjectPageContents
    with AttachmentUploader
    with FlashMessages
    with IssueActionTracking {

  /**
   * The archive name is the issue key, then the configured suffix, then ".zip"; for example, key K
   * with suffix _a gives K_a.zip.
   */
  def attachmentArchiveFileName()(implicit ctx: UserContext): String = issue.issueKey + ctx.configuration.attachmentArchiveFileSuffix + ".zip"

  def sharedFileArchiveFileName()(implicit ctx: UserContext): String = project.projectKey + ctx.configuration.sharedFileArchiveFileSuffix + ".zip"

  /**
   * Falls back to the issue itself when it has no parent, so a family root always exists.
   */
  def parentIssueInFamily: Issue = parentIssue.getOrElse(issue)

  override val pageCssName: Option[String] = Some("Issue")

  override val currentProjectNavItem = "findIssue"
}
