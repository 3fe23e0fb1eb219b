/*
 * Defines the two modes an issue form runs in, and a trait joining text formatting and attachment
 * uploading with a project, mode and optional issue.
 */
package backlog.application.web.issue

import backlog.application.web.common.TextFormatting
import backlog.domain.model.issue.Issue
import backlog.domain.model.project.Project

sealed abstract class IssueFormMode
object IssueFormMode {
  case object Add  extends IssueFormMode
  case object Edit extends IssueFormMode
}

trait IssueForm extends TextFormatting with AttachmentUploader {
  val project: Project
  val formEditMode: IssueFormMode
  val issue: Option[Issue]
}
