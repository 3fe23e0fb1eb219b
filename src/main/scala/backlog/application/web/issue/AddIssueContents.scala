/*
 * Carries everything the add-issue page of a project renders, and adapts it to the project-page
 * and issue-form contracts by fixing the highlighted nav item, Add mode, and the form's issue from
 * the payload.
 */
package backlog.application.web.issue

import backlog.application.api.issue.IssueJson
import backlog.application.web.common.HeaderDto
import backlog.application.web.common.NewProjectNavDto
import backlog.application.web.common.ProjectHeaderDto
import backlog.application.web.common.ProjectPageContents
import backlog.domain.model.issue.Issue
import backlog.domain.model.project.Project
import backlog.domain.model.project.ProjectTheme

case class AddIssueContents(
    headerDto: HeaderDto,
    projectNavDto: NewProjectNavDto,
    projectHeaderDto: ProjectHeaderDto,
    projectTheme: ProjectTheme,
    project: Project,
    holidaysJson: String,
    canAddIssue: Boolean,
    canAddAttachmentToSpace: Boolean,
    canAddAttachmentToIssue: Boolean,
    attachmentAmount: Long,
    issuePayload: Option[IssueJson],
    state: Option[String],
    entryPoint: Option[String]
) extends ProjectPageContents
    with IssueForm {
  override val currentProjectNavItem               = "addIssue"
  override val formEditMode: IssueFormMode         = IssueFormMode.Add
  /**
   * None when no payload was given, so the form starts empty; a copied issue's payload prefills
   * it.
   */
  override val issue                               = issuePayload.map(_.issue)
}
