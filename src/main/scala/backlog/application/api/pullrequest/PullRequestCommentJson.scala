/*
 * Pairs a pull request comment with its star views and notified users, as built by
 * PullRequestCommentJsonFactory.
 */
package backlog.application.api.pullrequest

import backlog.application.api.star.StarJson
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.pullrequest.PullRequestComment

case class PullRequestCommentJson(
    comment: PullRequestComment,
    stars: List[StarJson],
    notifications: List[NotifiedUser]
)
