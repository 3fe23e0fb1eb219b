/*
 * Describes a partial update of one issue as an IssuePatch, where every field has a default, so a
 * caller sets only the fields it wants to send.
 */
package backlog.application.api.issue

import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.issue.{ IssueId, IssuePatch }
import backlog.domain.model.project._
import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

import java.time.LocalDate

/**
 * The double Option on fields such as description or assigneeId tells an omitted field (None)
 * apart from an explicit empty value (Some(None)). The plain lists notifiedUserId, attachmentId
 * and customField default to Nil, so for them an omitted list and an empty one look the same.
 */
case class UpdateIssueCommand(
    summary: Option[String] = None,
    parentIssueId: Option[Option[IssueId]] = None,
    description: Option[Option[String]] = None,
    statusId: Option[Status] = None,
    resolutionId: Option[Option[Resolution]] = None,
    startDate: Option[Option[LocalDate]] = None,
    dueDate: Option[Option[LocalDate]] = None,
    estimatedHours: Option[Option[Float]] = None,
    actualHours: Option[Option[Float]] = None,
    issueTypeId: Option[IssueTypeId] = None,
    categoryId: Option[List[CategoryId]] = None,
    versionId: Option[List[VersionId]] = None,
    milestoneId: Option[List[VersionId]] = None,
    priorityId: Option[Priority] = None,
    assigneeId: Option[Option[UserId]] = None,
    notifiedUserId: List[UserId] = Nil,
    attachmentId: List[TemporaryAttachmentId] = Nil,
    comment: Option[String] = None,
    customField: List[CustomFieldParameter] = Nil
) extends IssuePatch
