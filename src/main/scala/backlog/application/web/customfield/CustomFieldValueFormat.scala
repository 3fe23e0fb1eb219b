/*
 * Turns each kind of custom field value into a display string, with an absent value giving an
 * empty string. The generic format matches the value's runtime class to pick a type-specific
 * overload. The date pattern, list separator and formatOtherText are hooks that subclasses
 * replace. TextCustomFieldFormat wraps free "other" text in a localized label, and
 * HTMLCustomFieldFormat adds wiki rendering of text fields, a message-driven date pattern and a
 * bare comma separator.
 */
package backlog.application.web.customfield

import java.text.DecimalFormat
import java.time.format.DateTimeFormatter

import backlog.domain.model.project.Project
import backlog.domain.model.wiki.TextRenderingService
import backlog.domain.model.{BacklogMessages, UserContext}
import backlog.domain.model.customfield.value._

trait CustomFieldValueFormat {
  /**
   * Overloads are chosen at compile time, so this match is what sends a value typed only as
   * CustomFieldValue to the possibly overridden method for its concrete kind.
   */
  def format(customFieldValue: CustomFieldValue): String = customFieldValue match {
    case x: InputTextValue  => format(x)
    case x: TextAreaValue   => format(x)
    case x: NumericValue    => format(x)
    case x: DateValue       => format(x)
    case x: SingleListValue => format(x)
    case x: MultiListValue  => format(x)
    case x: RadioValue      => format(x)
    case x: CheckBoxValue   => format(x)
  }

  def format(customFieldValue: InputTextValue): String = customFieldValue.value.getOrElse("")

  def format(customFieldValue: TextAreaValue): String = customFieldValue.value.getOrElse("")

  /**
   * At most four fraction digits with trailing zeros dropped: 3.14159 gives "3.1416" and 2.50
   * gives "2.5".
   */
  val numericFormat = "#.####"

  def format(customFieldValue: NumericValue): String = {
    val decimalFormat = new DecimalFormat(numericFormat)
    val value = customFieldValue.value
      .map(decimalFormat.format)
      .getOrElse("")
    // With a unit but no number, the result is a space followed by the unit.
    customFieldValue.customField.property.unit match {
      case Some(unit) => s"$value $unit"
      case None       => value
    }
  }

  val datePattern = "yyyy/MM/dd"
  def format(customFieldValue: DateValue): String = {
    customFieldValue.dateValue
      .map { x =>
        // Built on each call from datePattern, so a subclass's pattern takes effect.
        val formatter = DateTimeFormatter.ofPattern(datePattern)
        x.format(formatter)
      }
      .getOrElse("")
  }

  def format(customFieldValue: SingleListValue): String =
    customFieldValue.value.map(_.label).getOrElse("")

  val listSep = ", "

  def format(customFieldValue: MultiListValue): String = customFieldValue.value.map(_.label).mkString(listSep)

  def format(customFieldValue: RadioValue): String = customFieldValue.value match {
    case Some(x)            => x.label
    // Other text is used only when no choice is selected.
    case None               => customFieldValue.otherText.map(formatOtherText).getOrElse("")
  }

  /**
   * Labels come first, then any other text, and flatten drops a missing one: labels A and B plus
   * other text x give "A, B, x".
   */
  def format(customFieldValue: CheckBoxValue): String = {
    (customFieldValue.value.map(x => Some(x.label)) :+ customFieldValue.otherText.map(formatOtherText)).flatten
      .mkString(listSep)
  }
  /**
   * Identity here; TextCustomFieldFormat wraps the text, and the radio and checkbox formats call
   * it.
   */
  def formatOtherText(text: String): String = text
}

class TextCustomFieldFormat(messages: BacklogMessages) extends CustomFieldValueFormat {
  /**
   * Text "blue" becomes the lbl.other message followed by "(blue)".
   */
  override def formatOtherText(text: String): String = s"${messages("lbl.other")}($text)"
}

class HTMLCustomFieldFormat(ctx: UserContext, textRenderingService: TextRenderingService, project: Project)
    extends TextCustomFieldFormat(ctx.messages) {

  override def format(customFieldValue: InputTextValue): String = customFieldValue.value.map(formatText).getOrElse("")

  override def format(customFieldValue: TextAreaValue): String = customFieldValue.value.map(formatText).getOrElse("")

  /**
   * Renders against the given project with the user's context.
   */
  private def formatText(text: String): String = textRenderingService.render(text, project)(ctx)

  override val datePattern: String = ctx.messages("format.date.1")

  override val listSep: String = ","
}
