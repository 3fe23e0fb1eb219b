package backlog.domain.model.space

sealed abstract class Role(val value: Int) {
  def isAdmin: Boolean = this == Role.Admin

  /** Admin and Developer, the roles that may use files, Subversion and Git. */
  def isDeveloper: Boolean = this == Role.Admin || this == Role.Developer
}

object Role {
  case object Admin         extends Role(1)
  case object Developer     extends Role(2)
  case object Reporter      extends Role(3)
  case object Viewer        extends Role(4)
  case object GuestReporter extends Role(5)
  case object GuestViewer   extends Role(6)

  val all: Seq[Role] = Seq(Admin, Developer, Reporter, Viewer, GuestReporter, GuestViewer)

  def apply(value: Int): Role = all.find(_.value == value).getOrElse(throw new IllegalArgumentException(s"No such role: $value"))

  /** The role id written as text, as in an uploaded user file. */
  def apply(roleType: String): Role = apply(roleType.trim.toInt)
}
