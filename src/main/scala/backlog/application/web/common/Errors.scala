/*
 * Gathers error results for web responses: ErrorDto holds general errors, informational messages
 * and per-field errors, Errors exposes them from the errorDto an implementor supplies, and
 * toFieldErrors localizes domain validation errors through the user context.
 */
package backlog.application.web.common

import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationError

trait Errors {
  protected val errorDto: ErrorDto

  def errors = errorDto.errors
  def messages = errorDto.messages
  def fieldErrors = errorDto.fieldErrors

  def hasErrors = errorDto.hasErrors
  def hasFieldError(targetFieldName: String) = fieldErrors.exists {
    case FieldError(fieldName, _) => fieldName == targetFieldName
  }
}

case class ErrorDto(errors: List[String] = Nil,
                    messages: List[String] = Nil,
                    fieldErrors: List[FieldError] = Nil) {

  /**
   * Messages are ignored here, so an ErrorDto that carries only messages reports no errors.
   */
  def hasErrors = errors.nonEmpty || fieldErrors.nonEmpty
}

case class FieldError(fieldName: String, message: String)

object FieldError {

  def toFieldErrors(validationErrors: List[ValidationError])(
      implicit ctx: UserContext): List[FieldError] = {
    validationErrors map { error =>
      FieldError(error.fieldName, ctx.messages(error.messageKey, error.args: _*))
    }
  }
}
