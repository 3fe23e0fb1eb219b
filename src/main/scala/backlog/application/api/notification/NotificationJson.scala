/*
 * Holds the JSON view of one notification: the notification and its project activity, plus the
 * optional project, issue, comment, pull request, pull request comment and sender looked up for
 * it.
 */
package backlog.application.api.notification

import backlog.application.api.issue.{ CommentJson, IssueJson }
import backlog.application.api.pullrequest.{ PullRequestCommentJson, PullRequestJson }
import backlog.domain.model.activity.ProjectActivity
import backlog.domain.model.notification.Notification
import backlog.domain.model.project.Project
import backlog.domain.model.space.User

case class NotificationJson(
    notification: Notification,
    projectActivity: ProjectActivity,
    project: Option[Project],
    issue: Option[IssueJson],
    comment: Option[CommentJson],
    pullRequest: Option[PullRequestJson],
    pullRequestComment: Option[PullRequestCommentJson],
    sender: Option[User]
)
