/*
 * Each check passes one of these key strings to hasValueInSession, so only the presence of the key
 * matters.
 */
package backlog.application.web.tracking

import backlog.domain.model.UserContext

trait IssueActionTracking extends ActionTracking {
  val UPDATED_ISSUE_TRACKING_NAME = "UpdatedIssueTracking"
  val ADDED_COMMENT_TRACKING_NAME = "AddedCommentTracking"

  /**
   * Needs an implicit UserContext in scope, which supplies sessionValues.
   */
  def needUpdatedIssueTracking()(implicit ctx: UserContext): Boolean = {
    hasValueInSession(UPDATED_ISSUE_TRACKING_NAME)
  }

  def needAddedCommentTracking()(implicit ctx: UserContext): Boolean = {
    hasValueInSession(ADDED_COMMENT_TRACKING_NAME)
  }
}
