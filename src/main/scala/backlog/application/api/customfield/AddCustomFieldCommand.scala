/*
 * Describes the requests for adding a custom field as one shared trait of common attributes and
 * one case class per field family, each with its own extra settings. Text and list commands take
 * the field type as a parameter and check it in their constructors, throwing
 * IllegalArgumentException for any type outside their family. Numeric and date commands set their
 * type themselves. By default no issue types are listed and the field is not required.
 */
package backlog.application.api.customfield

import java.time.LocalDate

import backlog.domain.model.customfield.definition.CustomFieldType
import backlog.domain.model.project.IssueTypeId

/**
 * The field type comes either from a constructor parameter or from a fixed override in the
 * subclass.
 */
trait AddCustomFieldCommand {
  val customFieldType: CustomFieldType
  val name: String
  val applicableIssueTypes: List[IssueTypeId]
  val description: String
  val required: Boolean
}

case class AddTextCustomFieldCommand(
    customFieldType: CustomFieldType,
    name: String,
    applicableIssueTypes: List[IssueTypeId] = Nil,
    description: String = "",
    required: Boolean = false
) extends AddCustomFieldCommand {
  // Only the text field types are accepted
  if (customFieldType != CustomFieldType.InputTextFieldType && customFieldType != CustomFieldType.TextAreaFieldType)
    // The check runs during construction, so passing NumericFieldType throws before any instance
    // exists, and the exception has no message.
    throw new IllegalArgumentException
}

case class AddNumericCustomFieldCommand(
    name: String,
    applicableIssueTypes: List[IssueTypeId] = Nil,
    description: String = "",
    required: Boolean = false,
    min: Option[Double] = None,
    max: Option[Double] = None,
    initialValue: Option[Double] = None,
    unit: Option[String] = None
) extends AddCustomFieldCommand {
  /**
   * The type is narrowed to the singleton type, so callers see the exact type at compile time and
   * no argument can change it.
   */
  override val customFieldType: CustomFieldType.NumericFieldType.type = CustomFieldType.NumericFieldType
}

case class AddDateCustomFieldCommand(
    name: String,
    applicableIssueTypes: List[IssueTypeId] = Nil,
    description: String = "",
    required: Boolean = false,
    min: Option[LocalDate] = None,
    max: Option[LocalDate] = None,
    initialValueType: Option[Int] = None,
    initialDate: Option[LocalDate] = None,
    initialShift: Option[Int] = None
) extends AddCustomFieldCommand {
  /**
   * Like the numeric command, the type is fixed here instead of being passed in.
   */
  override val customFieldType: CustomFieldType.DateFieldType.type = CustomFieldType.DateFieldType
}

/**
 * There is no default for items, so every caller must supply it.
 */
case class AddListCustomFieldCommand(
    customFieldType: CustomFieldType,
    name: String,
    applicableIssueTypes: List[IssueTypeId] = Nil,
    description: String = "",
    required: Boolean = false,
    items: List[String],
    allowInput: Boolean = false,
    allowAddItem: Boolean = false
) extends AddCustomFieldCommand {
  // Only the list-like field types are accepted
  if (
    customFieldType != CustomFieldType.SingleListFieldType &&
    customFieldType != CustomFieldType.MultiListFieldType &&
    customFieldType != CustomFieldType.RadioFieldType &&
    customFieldType != CustomFieldType.CheckBoxFieldType
  ) throw new IllegalArgumentException
}
