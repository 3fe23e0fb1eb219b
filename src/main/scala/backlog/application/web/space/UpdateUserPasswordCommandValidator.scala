/*
 * Checks a password-change request against the given user's stored bcrypt hash and fixed length
 * and character rules. `test` runs three independent checks synchronously and joins their lists in
 * an already-completed Future, so one request can yield up to three errors, one per field. Each
 * check stops at its first failing rule.
 */
package backlog
package application.web.space

import scala.concurrent.{ ExecutionContext, Future }

import org.mindrot.jbcrypt.BCrypt

import backlog.domain.model.Validator
import backlog.domain.model.error.ValidationError
import backlog.domain.model.space.User
import backlog.support.IOContext

class UpdateUserPasswordCommandValidator(user: User) extends Validator[UpdateUserPasswordCommand] {

  override def test(command: UpdateUserPasswordCommand)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    Future.successful(
      validateCurrentPassword(command) ::: validateNewPassword(command) ::: validateConfirmPassword(command))

  /**
   * A blank value gives the required error. Otherwise the value is invalid when no hash is stored
   * (None falls to `true`) or when `BCrypt.checkpw` rejects it against the stored hash.
   */
  private def validateCurrentPassword(command: UpdateUserPasswordCommand): List[ValidationError] =
    if (command.currentPassword.isEmpty) List(ValidationError("currentPassword", "err.required.currentPassword"))
    else if (user.password.map(!BCrypt.checkpw(command.currentPassword, _)).getOrElse(true)) List(ValidationError("currentPassword", "err.invalid.currentPassword"))
    else Nil

  private def validateNewPassword(command: UpdateUserPasswordCommand): List[ValidationError] =
    // Rules run in order: present, length 8 to 20 inclusive, visible characters only, different
    // from the current password, then different from the user id. For example, "abc" fails on
    // length and carries Seq(8, 20), and "pass word1" fails the pattern because of its space.
    if (command.newPassword.isEmpty) List(ValidationError("password", "err.required.newPassword"))
    else if (!(minLength to maxLength).contains(command.newPassword.length)) List(ValidationError("password", "err.stringlength.newPassword", Seq(minLength, maxLength)))
    else if (!(command.newPassword matches validPattern)) List(ValidationError("password", "err.expression.azAZ09.password"))
    else if (command.newPassword == command.currentPassword) List(ValidationError("password", "err.match.password.currentPassword"))
    else if (command.newPassword == user.userId) List(ValidationError("password", "err.match.newPassword.userId"))
    else if (command.newPassword != command.confirmPassword && user.password.map(BCrypt.checkpw(command.currentPassword, _)).getOrElse(true)) List(ValidationError("password", ""))
    else Nil

  // a mismatch is reported only when the current password is correct (or none is stored)
  private def validateConfirmPassword(command: UpdateUserPasswordCommand): List[ValidationError] =
    // A blank confirmation is reported as required before any comparison with the new password.
    if (command.confirmPassword.isEmpty) List(ValidationError("confirmPassword", "err.required.confirmPassword"))
    else if (command.newPassword != command.confirmPassword && user.password.map(BCrypt.checkpw(command.currentPassword, _)).getOrElse(true)) List(ValidationError("confirmPassword", "err.mismatch.confirmPassword"))
    else Nil

  /**
   * Both bounds are inclusive because the check builds the range with `to`.
   */
  private val minLength = 8
  private val maxLength = 20
  /**
   * `matches` must cover the whole string, and `\p{Graph}` takes only visible ASCII characters, so
   * spaces and non-ASCII letters fail.
   */
  private val validPattern = """\p{Graph}+"""
}
