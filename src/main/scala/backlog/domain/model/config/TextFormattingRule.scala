/*
 * Two text formatting rules, each with a string key; fromKey returns the rule whose key matches,
 * or None for any other key.
 */
package backlog.domain.model.config

sealed abstract class TextFormattingRule(val key: String)

object TextFormattingRule {
  case object Wiki     extends TextFormattingRule("wiki")
  case object Markdown extends TextFormattingRule("markdown")

  def fromKey(key: String): Option[TextFormattingRule] = List(Wiki, Markdown).find(_.key == key)
}
