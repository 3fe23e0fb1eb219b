/*
 * Wraps a single IssueTypeId field named substituteIssueTypeId.
 */
package backlog.application.api.project

import backlog.domain.model.project.IssueTypeId

case class DeleteIssueTypeCommand(substituteIssueTypeId: IssueTypeId)
