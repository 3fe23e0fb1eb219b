package backlog.support

/**
 * A filter on a Boolean flag: True or False select by the flag, Both does not filter.
 */
sealed abstract class FlagQuery {
  def accepts(flag: Boolean): Boolean = this match {
    case FlagQuery.True  => flag
    case FlagQuery.False => !flag
    case FlagQuery.Both  => true
  }
}

object FlagQuery {
  case object True  extends FlagQuery
  case object False extends FlagQuery
  case object Both  extends FlagQuery

  def apply(flag: Option[Boolean]): FlagQuery = flag.fold[FlagQuery](Both)(f => if (f) True else False)
}
