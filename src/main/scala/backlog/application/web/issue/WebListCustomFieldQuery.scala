/*
 * Converts a multi-value list filter into repeated parameter pairs and into a domain
 * ListCustomFieldQuery.
 */
package backlog.application.web.issue

import backlog.domain.model.customfield.{CustomFieldQuery, ListCustomFieldQuery}
import backlog.domain.model.customfield.definition.CustomField

case class WebListCustomFieldQuery(
  customField: CustomField,
  version: Long,
  ids: List[Int],
  unset: Boolean
) extends WebCustomFieldQuery {
  override def toTupleList: List[(String, String)] = {
    val list = ids.map(id => s"customField_${ customField.id }_4_${ version }" -> id.toString)
    // The unset flag appends a -1 value under the same key after the ids, so ids List(7, 9) with
    // unset true gives three pairs.
    if (unset) list :+ (s"customField_${ customField.id }_4_${ version }" -> "-1")
    else list
  }

  override def toCustomFieldQuery: CustomFieldQuery = new ListCustomFieldQuery(customField, ids, unset)
}
