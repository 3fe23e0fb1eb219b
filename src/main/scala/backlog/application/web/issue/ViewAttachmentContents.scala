/*
 * Page contents for viewing one attachment, which sets no page CSS name.
 */
package backlog.application.web.issue

import backlog.application.web.common.PageContents
import backlog.domain.model.issue.Attachment

case class ViewAttachmentContents(
  attachment: Attachment
) extends PageContents {
  override val pageCssName = None
}
