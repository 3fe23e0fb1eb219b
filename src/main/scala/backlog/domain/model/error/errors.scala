/*
 * Domain errors: an unauthorized operation, validation errors gathered into one exception whose
 * message joins them with commas, and a refused image upload with one of three causes.
 */
package backlog.domain.model.error

case class UnauthorizedOperationException(message: String) extends RuntimeException(message)

case class ValidationError(fieldName: String, messageKey: String, args: Seq[Any] = Nil)

case class ValidationException(errors: List[ValidationError]) extends RuntimeException(errors.mkString(", ")) {
  /**
   * A varargs constructor, so callers can write new ValidationException(e1, e2).
   */
  def this(errors: ValidationError*) = this(errors.toList)
}

sealed trait FailStoringCauseType

object FailStoringCauseType {
  case object UnsupportedImage extends FailStoringCauseType
  case object InvalidImage     extends FailStoringCauseType
  case object ContentLength    extends FailStoringCauseType
}

/** An uploaded image was refused. */
case class StoringUserIconException(causeType: FailStoringCauseType) extends RuntimeException(causeType.toString)
