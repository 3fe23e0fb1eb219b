/*
 * A runtime exception that reports why editing a user failed, using one of two sealed,
 * icon-related causes.
 */
package backlog.application.web.space

class EditUserException(val causeType: FailEditingUserCauseType) extends RuntimeException

sealed abstract class FailEditingUserCauseType

object FailEditingUserCauseType {

  case object RequiredIconFile extends FailEditingUserCauseType

  case object NotFoundIcon extends FailEditingUserCauseType

}
