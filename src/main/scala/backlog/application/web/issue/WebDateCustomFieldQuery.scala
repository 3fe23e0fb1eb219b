/*
 * Converts a date-range filter on one custom field into parameter pairs and into a domain
 * DateCustomFieldQuery; the version appears only in the keys.
 */
package backlog.application.web.issue

import backlog.application.web.issue.WebCustomFieldQuery.datePattern
import backlog.domain.model.customfield.{CustomFieldQuery, DateCustomFieldQuery}
import backlog.domain.model.customfield.definition.CustomField

import java.time.LocalDate
import java.time.format.DateTimeFormatter

case class WebDateCustomFieldQuery(
  customField: CustomField,
  version: Long,
  begin: Option[LocalDate],
  end: Option[LocalDate]
) extends WebCustomFieldQuery {
  val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(datePattern)

  /**
   * Each present bound adds one pair, so no bounds yields an empty list; for example, field id 5,
   * version 2 and only a begin date give the single key customField_5_3_2_RangeBegin.
   */
  override def toTupleList: List[(String, String)] = List(
    begin.map(v => s"customField_${ customField.id }_3_${ version }_RangeBegin" -> v.format(dateTimeFormatter)),
    end.map(v => s"customField_${ customField.id }_3_${ version }_RangeEnd" -> v.format(dateTimeFormatter))
  ).flatten

  override def toCustomFieldQuery: CustomFieldQuery = new DateCustomFieldQuery(customField, begin, end)
}
