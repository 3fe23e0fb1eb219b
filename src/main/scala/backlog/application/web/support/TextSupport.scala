/*
 * Formatting helpers for web views: truncating text with a trailing ellipsis, rendering a byte
 * count as a B, KB, MB or GB string, and turning every kind of line ending into an HTML line
 * break.
 */
package backlog.application.web.support

object TextSupport {
  def chopByLength(text: String, length: Int): String =
    if (text.length > length) text.substring(0, length) + "..."
    else text

  import java.text.DecimalFormat

  def formatHumanReadableByte(v: Long): String = {
    val sb = new StringBuilder()
    if (v < 1024) {
      sb.append(v)
      sb append " "
    } else if (v < 1024 * 512) {
      // This branch covers 1024 bytes up to just under 512 KiB and keeps at most one decimal, so
      // 1536 becomes "1.5 KB"; from 512 KiB up, values are shown in megabytes.
      val kilo = v.toDouble / 1024
      val format = new DecimalFormat("#.#")
      sb.append(format.format(kilo))
      sb append " K"
    } else if (v < 1024 * 1024 * 1024) {
      val mega = v.toDouble / (1024 * 1024)
      val format = new DecimalFormat("#,##0.0")
      sb.append(format.format(mega))
      sb append " M"
    } else {
      val giga = v.toDouble / (1024 * 1024 * 1024)
      val format = new DecimalFormat("#,##0.0")
      sb.append(format.format(giga))
      sb append " G"
    }
    sb.append("B")
    sb.toString()
  }

  def convertNewLine(text: String): String = {
    if (text.isEmpty) text
    else text.replaceAll("""\r\n|\n|\r""", "<br/>")
  }
}
