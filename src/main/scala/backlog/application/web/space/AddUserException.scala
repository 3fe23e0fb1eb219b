/*
 * Runtime exception for a failed user addition, carrying a sealed cause type whose only case is
 * DuplicateUserId.
 */
package backlog.application.web.space

sealed abstract class FailAddingUserCauseType

object FailAddingUserCauseType {
  case object DuplicateUserId extends FailAddingUserCauseType
}

class AddUserException(val causeType: FailAddingUserCauseType) extends RuntimeException
