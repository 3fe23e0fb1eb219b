/*
 * Checks an UpdateUserCommand without blocking and returns an already completed Future holding
 * name errors first, then mail-address errors. Each check yields at most one error, so the list
 * has zero to two entries, and an empty list means the command passed.
 */
package backlog
package application.web.space

import scala.concurrent.{ ExecutionContext, Future }
import org.apache.commons.validator.routines.EmailValidator
import cats.implicits._
import domain.model._
import domain.model.error._
import support.IOContext

object UpdateUserCommandValidator extends Validator[UpdateUserCommand] {

  private val minNameLength = 1
  private val maxNameLength = 100
  private val minMailAddressLength = 1
  private val maxMailAddressLength = 320

  override def test(a: UpdateUserCommand)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] = {
    Future.successful(validName(a) ::: validMailAddress(a))
  }

  private def validName(command: UpdateUserCommand): List[ValidationError] = {
    val name = command.name.trim
    // The name is trimmed first, so a name of only spaces counts as missing, and the lower bound
    // of 1 can then never fail.
    if (name.isEmpty) List(ValidationError("userOriginalData.name", "err.required.name"))
    else if (name.size < minNameLength || name.size > maxNameLength)
      List(ValidationError("userOriginalData.name", "err.stringlength.name"))
    else Nil
  }

  private def validMailAddress(command: UpdateUserCommand): List[ValidationError] = {
    // The address is not trimmed, so any surrounding spaces count toward the 320-character limit
    // and are passed to EmailValidator.
    val mailAddress = command.mailAddress
    if (mailAddress.isEmpty)
      List(ValidationError("userOriginalData.mailAddress", "err.required.mailAddress"))
    else if (mailAddress.size < minMailAddressLength || mailAddress.size > maxMailAddressLength)
      List(ValidationError("userOriginalData.mailAddress", "err.invalid.email"))
    else if (!EmailValidator.getInstance.isValid(mailAddress))
      List(ValidationError("userOriginalData.mailAddress", "err.invalid.email"))
    else Nil
  }

}
