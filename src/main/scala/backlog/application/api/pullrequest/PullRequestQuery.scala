/*
 * Carries the filters and paging values for a pull request listing as an immutable value, with
 * status, assignee, issue and creator each given as a list.
 */
package backlog.application.api.pullrequest

import backlog.domain.model.issue.IssueId
import backlog.domain.model.pullrequest.PullRequestStatus
import backlog.domain.model.space.UserId

/**
 * Offset may be left out entirely, while count defaults to 20 when omitted.
 */
case class PullRequestQuery(
    statusId: List[PullRequestStatus],
    assigneeId: List[UserId],
    issueId: List[IssueId],
    createdUserId: List[UserId],
    offset: Option[Int] = None,
    count: Int = 20
)
