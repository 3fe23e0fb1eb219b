/*
 * Converts a numeric range filter on a custom field into parameter pairs and into a domain
 * NumericCustomFieldQuery.
 */
package backlog.application.web.issue

import backlog.domain.model.customfield.{CustomFieldQuery, NumericCustomFieldQuery}
import backlog.domain.model.customfield.definition.CustomField

case class WebNumericCustomFieldQuery(
  customField: CustomField,
  version: Long,
  begin: Option[Double],
  end: Option[Double]
) extends WebCustomFieldQuery {
  /**
   * Bounds are rendered with Double.toString, so a begin of 3 becomes "3.0"; absent bounds are
   * skipped.
   */
  override def toTupleList: List[(String, String)] = List(
    begin.map(v => s"customField_${ customField.id }_2_${ version }_RangeBegin" -> v.toString),
    end.map(v => s"customField_${ customField.id }_2_${ version }_RangeEnd" -> v.toString)
  ).flatten

  override def toCustomFieldQuery: CustomFieldQuery = new NumericCustomFieldQuery(customField, begin, end)
}
