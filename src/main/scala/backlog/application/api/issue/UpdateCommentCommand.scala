/*
 * Wraps new comment text as one request value; the string is not checked for null or emptiness.
 */
package backlog.application.api.issue

case class UpdateCommentCommand(
  content: String
)
