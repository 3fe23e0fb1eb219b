/*
 * Error page contents; the extra constructor wraps a single message in a one-element ErrorDto
 * list.
 */
package backlog.application.web.common

case class IntrusionErrorContents(errorDto: ErrorDto) extends PageContents with Errors {
  def this(message: String) = this(ErrorDto(List(message)))

  override val pageCssName: Option[String] = Some("Common")
}
