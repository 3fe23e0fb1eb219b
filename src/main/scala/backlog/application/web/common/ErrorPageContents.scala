package backlog.application.web.common

/**
 * エラーページのページコンテンツです。
 *
 */
class ErrorPageContents extends PageContents {

  /** ページCSS名 */
  override val pageCssName: Option[String] = Some("Common")
}

/**
 * エラーページのページコンテンツのコンパニオンオブジェクトです。
 *
 */
object ErrorPageContents extends ErrorPageContents
