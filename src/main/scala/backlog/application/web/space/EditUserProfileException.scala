/*
 * A profile-editing counterpart of EditUserException, holding one of two sealed icon-related
 * causes in causeType.
 */
package backlog.application.web.space

class EditUserProfileException(val causeType: FailEditingUserProfileCauseType) extends RuntimeException

sealed abstract class FailEditingUserProfileCauseType

object FailEditingUserProfileCauseType {

  case object RequiredIconFile extends FailEditingUserProfileCauseType

  case object NotFoundIcon extends FailEditingUserProfileCauseType

}
