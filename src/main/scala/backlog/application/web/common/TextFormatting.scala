/*
 * Resolves the text formatting rule for a page's project.
 */
package backlog.application.web.common

import backlog.domain.model._
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.project.Project

trait TextFormatting {
  val project: Project

  /**
   * The result depends on the caller's space and configuration, both read from the implicit user
   * context.
   */
  def textFormattingRule()(implicit ctx: UserContext): TextFormattingRule =
    project.resolveTextFormattingRule(ctx.space, ctx.configuration)
}
