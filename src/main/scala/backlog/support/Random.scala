package backlog.support

object Random {
  /** length random letters and digits. */
  def makeString(length: Int): String = scala.util.Random.alphanumeric.take(length).mkString
}
