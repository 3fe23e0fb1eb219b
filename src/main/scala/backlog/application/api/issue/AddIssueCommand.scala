/*
 * Holds the input for adding an issue to a project as one immutable value, with the project,
 * summary and issue type plus optional dates, hours, links, people, attachments and custom fields;
 * extending IssueConstructor lets it be used wherever that type is expected.
 */
package backlog.application.api.issue

import java.time.LocalDate

import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.issue.{ IssueConstructor, IssueId }
import backlog.domain.model.project.{ CategoryId, IssueTypeId, Priority, ProjectId, VersionId }
import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

/**
 * Only projectId, summary and issueTypeId have no defaults, and because issueTypeId follows
 * defaulted parameters, callers who skip the optional fields must name it, e.g.
 * AddIssueCommand(pid, "Fix login", issueTypeId = t). Omitted fields become None, Nil or
 * Priority.Normal.
 */
case class AddIssueCommand(projectId: ProjectId,
                           summary: String,
                           parentIssueId: Option[IssueId] = None,
                           description: Option[String] = None,
                           startDate: Option[LocalDate] = None,
                           dueDate: Option[LocalDate] = None,
                           estimatedHours: Option[Float] = None,
                           actualHours: Option[Float] = None,
                           issueTypeId: IssueTypeId,
                           categoryId: List[CategoryId] = Nil,
                           versionId: List[VersionId] = Nil,
                           milestoneId: List[VersionId] = Nil,
                           priorityId: Priority = Priority.Normal,
                           assigneeId: Option[UserId] = None,
                           notifiedUserId: List[UserId] = Nil,
                           attachmentId: List[TemporaryAttachmentId] = Nil,
                           customField: List[CustomFieldParameter] = Nil)
  extends IssueConstructor
