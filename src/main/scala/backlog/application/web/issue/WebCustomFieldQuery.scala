/*
 * Turns web request parameters with keys of the form customField_<id>_<type digit>_<version> into
 * typed custom field query objects. fromMap takes, for each given field, the first key naming its
 * id whose type digit agrees with the field's data type, then extract reads that version's value
 * keys and builds a text, numeric, date or list query. Values that fail to parse are dropped
 * instead of raising errors.
 */
package backlog.application.web.issue

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import backlog.domain.model.customfield.definition.{CustomField, CustomFieldId, CustomFieldType}
import backlog.domain.model.customfield._
import com.typesafe.scalalogging.LazyLogging

import scala.util.control.Exception

abstract class WebCustomFieldQuery {

  val customField: CustomField
  val version: Long

  def toTupleList: List[(String, String)]

  def toCustomFieldQuery: CustomFieldQuery

}

object WebCustomFieldQuery extends LazyLogging {

  val datePattern: String = "yyyy/MM/dd"
  val formatter                = DateTimeFormatter.ofPattern(datePattern)
  /**
   * Captures the id, a type digit from 1 to 4 and the version. Extractor matching requires the
   * whole key to match, and the range suffix is optional and not captured.
   */
  private val queryCustomField = """^customField_(\d+)_([1-4])_(\d+)(?:_RangeBegin|_RangeEnd)?"""
  private val queryCustomFieldRegex = queryCustomField.r
  val sortCustomFieldRegex = """^customField_(\d+)$""".r

  def extractCustomFieldIds(data: Map[String, _]): List[CustomFieldId] = {
    data.keySet.flatMap {
      // Only the id is read from the key, so an id from a key with an unrecognised type digit such
      // as 5 is never collected.
      case queryCustomFieldRegex(id, _, _) => Some(CustomFieldId(id.toInt))
      case _ => None
    }.toList
  }

  def fromMap(customFields: List[CustomField], data: Map[String, Seq[String]]): List[WebCustomFieldQuery] = {
    customFields.flatMap { customField =>
      data.keySet.find(_.matches(s"^customField_${customField.id}_([1-4])_(\\d+)(?:_RangeBegin|_RangeEnd)?")) match {
        // A key whose type digit differs from the field's data type gives None, so that field
        // produces no query.
        case Some(queryCustomFieldRegex(id, dataType, version))
          if dataType.toInt == customField.customFieldType.dataType =>
          logger.warn(s"カスタム属性ID [$id] のバージョン定義が異なります")
          Some(extract(customField, data, version.toLong))
        case _ => None
      }
    }
  }

  def extract(customField: CustomField, data: Map[String, Seq[String]], version: Long): WebCustomFieldQuery = {
    customField.customFieldType match {
      case CustomFieldType.InputTextFieldType | CustomFieldType.TextAreaFieldType =>
        // A missing text key gives an empty string.
        val text = data.getOrElse(s"customField_${customField.id}_1_$version", Nil).headOption
        WebTextCustomFieldQuery(customField, version, text.getOrElse(""))

      case CustomFieldType.NumericFieldType =>
        // A missing or non-numeric bound becomes None, which leaves that end of the range open.
        // For example, "abc" gives None.
        val begin = data.getOrElse(s"customField_${customField.id}_2_${version}_RangeBegin", Nil).headOption
          .flatMap(v => Exception.allCatch[Double].opt(v.toDouble))
        val end   = data.getOrElse(s"customField_${customField.id}_2_${version}_RangeEnd", Nil).headOption
          .flatMap(v => Exception.allCatch[Double].opt(v.toDouble))
        WebNumericCustomFieldQuery(customField, version, begin, end)

      case CustomFieldType.DateFieldType =>
        // Only values in the yyyy/MM/dd pattern parse. Any other value leaves that bound as None.
        val begin = data.getOrElse(s"customField_${customField.id}_3_${version}_RangeBegin", Nil).headOption
          .flatMap(v => Exception.allCatch[LocalDate].opt(LocalDate.parse(v, formatter)))
        val end   = data.getOrElse(s"customField_${customField.id}_3_${version}_RangeEnd", Nil).headOption
          .flatMap(v => Exception.allCatch[LocalDate].opt(LocalDate.parse(v, formatter)))
        WebDateCustomFieldQuery(customField, version, begin, end)

      case CustomFieldType.SingleListFieldType | CustomFieldType.MultiListFieldType |
           CustomFieldType.CheckBoxFieldType | CustomFieldType.RadioFieldType =>
        val values = data.getOrElse(s"customField_${customField.id}_4_$version", Nil)
          .flatMap(v => Exception.allCatch[Int].opt(v.toInt)).toList
        // Positive values are option ids and -1 sets the unset flag; anything else is ignored. For
        // example, "3", "-1" and "0" give ids List(3) and unset true. A non-integer value is
        // ignored too.
        val ids    = values.filter(_ > 0)
        val unset  = values.contains(-1)
        WebListCustomFieldQuery(customField, version, ids, unset)

    }
  }

}
