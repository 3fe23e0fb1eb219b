package backlog.application.web.common

/**
 * フラッシュメッセージの値を保持するトレイトです。
 *
 */
trait FlashMessages {

  /**
   * フラッシュメッセージの値です。
   *
   */
  protected val flashMessageDto: FlashMessageDto

  /**
   * フラッシュメッセージを取得します。
   *
   * @return フラッシュメッセージ
   */
  def flashMessage = flashMessageDto.flashMessage

  /**
   * エラーフラッシュメッセージを取得します。
   *
   * @return エラーフラッシュメッセージ
   */
  def flashErrorMessage = flashMessageDto.flashErrorMessage

  /**
   * フラッシュメッセージを保持しているかどうか
   *
   * @return フラッシュメッセージを保持している場合はtrue、それ以外はfalse
   */
  def hasFlashMessage = flashMessageDto.hasFlashMessage

  /**
   * エラーフラッシュメッセージを保持しているかどうか
   *
   * @return エラーフラッシュメッセージを保持している場合はtrue、それ以外はfalse
   */
  def hasFlashErrorMessage = flashMessageDto.hasFlashErrorMessage
}

/**
 * フラッシュメッセージに埋め込む情報を保持するケースクラスです。
 *
 */
case class FlashMessageDto(
    flashMessage: Option[String] = None,
    flashErrorMessage: Option[String] = None) {

  /**
   * フラッシュメッセージを保持しているかどうか
   *
   * @return フラッシュメッセージを保持している場合はtrue、それ以外はfalse
   */
  def hasFlashMessage = flashMessage.isDefined

  /**
   * エラーフラッシュメッセージを保持しているかどうか
   *
   * @return エラーフラッシュメッセージを保持している場合はtrue、それ以外はfalse
   */
  def hasFlashErrorMessage = flashErrorMessage.isDefined
}
