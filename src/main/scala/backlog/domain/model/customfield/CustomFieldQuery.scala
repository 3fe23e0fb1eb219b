package backlog.domain.model.customfield

import java.time.LocalDate

import backlog.domain.model.customfield.definition.{ CustomField, CustomFieldId }
import backlog.domain.model.customfield.value._

/** One issue's input for one custom field: item ids for list fields, else the one value; otherValue for other text. */
case class CustomFieldParameter(customFieldId: CustomFieldId, values: List[String] = Nil, otherValue: Option[String] = None)

/** One custom-field filter of an issue search. */
sealed abstract class CustomFieldQuery {
  def customField: CustomField

  /** Whether the value of the field (None when it has none) passes. */
  def matches(value: Option[CustomFieldValue]): Boolean
}

class TextCustomFieldQuery(val customField: CustomField, text: String) extends CustomFieldQuery {
  def matches(value: Option[CustomFieldValue]): Boolean = value.exists {
    case v: InputTextValue => v.value.exists(_.contains(text))
    case v: TextAreaValue  => v.value.exists(_.contains(text))
    case _                 => false
  }
}

class NumericCustomFieldQuery(val customField: CustomField, begin: Option[Double], end: Option[Double]) extends CustomFieldQuery {
  def matches(value: Option[CustomFieldValue]): Boolean = value.exists {
    case v: NumericValue => v.value.exists(n => begin.forall(n >= _) && end.forall(n <= _))
    case _               => false
  }
}

class DateCustomFieldQuery(val customField: CustomField, begin: Option[LocalDate], end: Option[LocalDate]) extends CustomFieldQuery {
  def matches(value: Option[CustomFieldValue]): Boolean = value.exists {
    case v: DateValue => v.dateValue.exists(d => begin.forall(!d.isBefore(_)) && end.forall(!d.isAfter(_)))
    case _            => false
  }
}

/** ids: selected item ids; unset also matches an issue with no item selected. */
class ListCustomFieldQuery(val customField: CustomField, ids: List[Int], unset: Boolean) extends CustomFieldQuery {
  def matches(value: Option[CustomFieldValue]): Boolean = {
    val selected = value.toList.flatMap(_.items.map(_.id))
    (unset && selected.isEmpty) || selected.exists(ids.contains)
  }
}
