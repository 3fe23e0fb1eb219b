package backlog.domain.model

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.text.MessageFormat
import java.util.Properties
import javax.inject.Singleton

/**
 * Resolves message keys to text from messages.properties; an unknown key resolves to itself.
 */
@Singleton
class BacklogMessages {
  private val texts = {
    val props = new Properties()
    val in = getClass.getResourceAsStream("/messages.properties")
    try props.load(new InputStreamReader(in, StandardCharsets.UTF_8)) finally in.close()
    props
  }

  def apply(key: String, args: Any*): String =
    MessageFormat.format(texts.getProperty(key, key), args.map(_.asInstanceOf[AnyRef]): _*)

  /** The display name of a space role. */
  def roleName(role: space.Role): String = apply(s"lbl.role.$role")
  def statusName(status: backlog.domain.model.project.Status): String = apply(s"lbl.status.${status.id}")
}
