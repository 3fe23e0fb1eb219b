/*
 * Holds the text content for a pull request comment update as a single immutable value.
 */
package backlog.application.api.pullrequest

case class UpdatePullRequestCommentCommand(
    content: String
)
