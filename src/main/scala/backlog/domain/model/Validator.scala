/*
 * Defines a check that reports a list of validation errors, and derives from it an Either that
 * holds the value only when that list is empty.
 */
package backlog.domain.model

import backlog.domain.model.error.ValidationError
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

trait Validator[A] {

  def test(a: A)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]]

  /** Right(a) when test finds nothing, otherwise Left with its errors. */
  def validate(a: A)(implicit io: IOContext, ec: ExecutionContext): Future[Either[List[ValidationError], A]] =
    test(a).map {
      case Nil    => Right(a)
      case errors => Left(errors)
    }
}
