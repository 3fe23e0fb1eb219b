/*
 * Carries a custom field's type, name and formatted value; isText is true only for input-text and
 * text-area types.
 */
package backlog
package application.web.issue

import domain.model.customfield.definition.CustomFieldType
import domain.model.customfield.definition.CustomFieldType._

case class CustomFieldDto(fieldType: CustomFieldType, name: String, value: String) {
  def isText = (fieldType == InputTextFieldType || fieldType == TextAreaFieldType)
}
