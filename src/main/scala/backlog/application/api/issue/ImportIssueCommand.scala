/*
 * An immutable command carrying the field values for importing one issue into a project, where
 * only the project, summary and issue type must be given and every other field falls back to an
 * empty default.
 */
package backlog.application.api.issue

import java.time.{LocalDate, ZonedDateTime}

import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.issue.{IssueConstructor, IssueId}
import backlog.domain.model.project._
import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

/**
 * Because issueTypeId follows several defaulted parameters, a caller that skips those defaults
 * must pass issueTypeId by name. Omitted lists become Nil, omitted options become None, and
 * priority becomes Priority.Normal.
 */
case class ImportIssueCommand(
  projectId: ProjectId,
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
  customField: List[CustomFieldParameter] = Nil,
  createdUserId: Option[UserId] = None,
  created: Option[ZonedDateTime] = None
) extends IssueConstructor
