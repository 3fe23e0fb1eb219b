/*
 * Holds the changes to apply to an imported issue as an immutable value of type IssuePatch. Every
 * field has a default, so a caller names only the fields it wants to change.
 */
package backlog.application.api.issue

import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.issue.{ IssueId, IssuePatch }
import backlog.domain.model.project._
import backlog.domain.model.space.UserId
import backlog.domain.model.temp.TemporaryAttachmentId

/**
 * Fields typed Option[Option[...]] separate "not given" (None) from "given as empty" (Some(None)).
 * Option[List] fields do the same, so Some(Nil) differs from None. Plain List fields default to
 * Nil, which makes "not given" and "empty" identical for those fields.
 */
case class UpdateImportIssueCommand(
    summary: Option[String] = None,
    parentIssueId: Option[Option[IssueId]] = None,
    description: Option[Option[String]] = None,
    statusId: Option[Status] = None,
    resolutionId: Option[Option[Resolution]] = None,
    startDate: Option[Option[java.time.LocalDate]] = None,
    dueDate: Option[Option[java.time.LocalDate]] = None,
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
    customField: List[CustomFieldParameter] = Nil,
    updatedUserId: Option[UserId] = None,
    updated: Option[java.time.ZonedDateTime] = None
) extends IssuePatch
