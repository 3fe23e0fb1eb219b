/*
 * Converts a text filter on a custom field into one parameter pair and into a domain
 * TextCustomFieldQuery.
 */
package backlog.application.web.issue

import backlog.domain.model.customfield.{CustomFieldQuery, TextCustomFieldQuery}
import backlog.domain.model.customfield.definition.CustomField

case class WebTextCustomFieldQuery(customField: CustomField, version: Long, text: String)
extends WebCustomFieldQuery {
  /**
   * Exactly one pair is produced, even when the text is empty.
   */
  override def toTupleList: List[(String, String)] =
    List(s"customField_${ customField.id }_1_${ version }" -> text)

  override def toCustomFieldQuery: CustomFieldQuery = new TextCustomFieldQuery(customField, text)
}
