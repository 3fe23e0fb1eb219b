/*
 * Checks a profile update's name, mail address and profile URLs, joining every resulting error
 * into one already-completed Future. The name is trimmed before it is checked, but the mail
 * address is not. Each URL is checked on its own, so several URL errors can come back at once,
 * each keyed by its position.
 */
package backlog
package application.web.space

import scala.concurrent.{ ExecutionContext, Future }

import org.apache.commons.validator.routines.{EmailValidator, UrlValidator}

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.support.IOContext

object UpdateUserProfileCommandValidator extends Validator[UpdateUserProfileCommand] {

  override def test(a: UpdateUserProfileCommand)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    Future.successful(
      validName(a) :::
      validMailAddress(a) :::
      validProfileUrls(a))

  private def validName(command: UpdateUserProfileCommand): List[ValidationError] = {
    // Trimming makes an all-space name count as empty, and length is measured after trimming, so "
    // ab  " counts as 2.
    val name = command.name.trim
    if (name.isEmpty) List(ValidationError("userOriginalData.name", "err.required.nickName"))
    else if (name.length < minNameLength || name.length > maxNameLength) List(ValidationError("userOriginalData.name", "err.stringlength.nickName", Seq(minNameLength, maxNameLength)))
    else Nil
  }

  private def validMailAddress(command: UpdateUserProfileCommand): List[ValidationError] = {
    val mailAddress = command.mailAddress
    // Emptiness is tested first, so the minimum of 1 never fires. A value over 320 characters gets
    // the same message as a bad format.
    if (mailAddress.isEmpty) List(ValidationError("userOriginalData.mailAddress", "err.required.mailAddress"))
    else if (mailAddress.length < minMailAddressLength || mailAddress.length > maxMailAddressLength) List(ValidationError("userOriginalData.mailAddress", "err.invalid.user.email"))
    else if (!EmailValidator.getInstance.isValid(mailAddress)) List(ValidationError("userOriginalData.mailAddress", "err.invalid.user.email"))
    else Nil
  }

  private def validProfileUrls(command: UpdateUserProfileCommand): List[ValidationError] = {
    // Only http and https schemes pass, so an ftp address is rejected.
    val validator = new UrlValidator(Array("http", "https"))
    // Empty entries are skipped. The index goes into the field name, so a bad third URL is
    // reported as profileUrl_2.
    command.profileUrls.zipWithIndex.flatMap{ case (url, index) =>
      if (!url.isEmpty && !validator.isValid(url)) Some(ValidationError("profileUrl_" + index, "err.invalid.profile.url"))
      else None
    }
  }

  /**
   * The bounds are inclusive because the check uses strict < and >.
   */
  private val minNameLength = 1
  private val maxNameLength = 100
  private val minMailAddressLength = 1
  private val maxMailAddressLength = 320
}
