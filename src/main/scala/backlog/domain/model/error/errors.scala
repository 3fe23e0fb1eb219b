package backlog.domain.model.error

case class UnauthorizedOperationException(message: String) extends RuntimeException(message)

case class ValidationError(fieldName: String, messageKey: String, args: Seq[Any] = Nil)

case class ValidationException(errors: List[ValidationError]) extends RuntimeException(errors.mkString(", ")) {
  def this(errors: ValidationError*) = this(errors.toList)
}
