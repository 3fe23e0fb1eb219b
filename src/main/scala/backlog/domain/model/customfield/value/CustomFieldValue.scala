/*
 * An issue's values of custom fields, one case class for each field kind. Each value carries the
 * field definition itself. The list kinds expose their selected items through items, which
 * ListCustomFieldQuery reads; the other kinds keep the empty default. CustomFieldValueRepository
 * holds the values in a Table keyed by the pair of issue and field id. IssueCustomFieldRepository
 * reads that same table to find the issues that hold a value of a field.
 */
package backlog.domain.model.customfield.value

import java.time.LocalDate
import javax.inject.Singleton

import backlog.domain.model.customfield.definition._
import backlog.domain.model.issue.IssueId
import backlog.support.{ IOContext, Table }

import scala.concurrent.Future

/** An issue's value of one custom field. */
sealed trait CustomFieldValue {
  def issueId: IssueId
  def customField: CustomField
  /**
   * Read from the field object stored in this value, which is an immutable copy; a later update of
   * the definition is not reflected unless the value is stored again.
   */
  def fieldType: CustomFieldType = customField.customFieldType
  def name: String               = customField.name

  /** The selected items of a list value. */
  def items: List[CustomFieldItem] = Nil
}

case class InputTextValue(issueId: IssueId, customField: TextCustomField, value: Option[String]) extends CustomFieldValue
case class TextAreaValue(issueId: IssueId, customField: TextCustomField, value: Option[String]) extends CustomFieldValue
case class NumericValue(issueId: IssueId, customField: NumericField, value: Option[Double]) extends CustomFieldValue
case class DateValue(issueId: IssueId, customField: DateField, dateValue: Option[LocalDate]) extends CustomFieldValue

/**
 * An optional single item, so items has zero or one element.
 */
case class SingleListValue(issueId: IssueId, customField: ListCustomField, value: Option[CustomFieldItem]) extends CustomFieldValue {
  override def items: List[CustomFieldItem] = value.toList
}

case class MultiListValue(issueId: IssueId, customField: ListCustomField, value: List[CustomFieldItem]) extends CustomFieldValue {
  override def items: List[CustomFieldItem] = value
}

/**
 * Besides the chosen item, a radio value may carry free text, which the field's allowInput
 * permits.
 */
case class RadioValue(issueId: IssueId, customField: ListCustomField, value: Option[CustomFieldItem], otherText: Option[String])
    extends CustomFieldValue {
  override def items: List[CustomFieldItem] = value.toList
}

/**
 * Several items may be checked, with optional free text beside them.
 */
case class CheckBoxValue(issueId: IssueId, customField: ListCustomField, value: List[CustomFieldItem], otherText: Option[String])
    extends CustomFieldValue {
  override def items: List[CustomFieldItem] = value
}

/** The issues' custom field values, keyed by issue and field. */
@Singleton
class CustomFieldValueRepository {
  /**
   * Keyed by (issue id, field id), which follows the field id inside the value.
   * CustomFieldRepository.remove and IssueCustomFieldRepository use this table directly.
   */
  private[model] val values = new Table[(IssueId, CustomFieldId), CustomFieldValue](v => (v.issueId, v.customField.id))

  def allCustomFieldValuesOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[CustomFieldValue]] =
    Future.successful(values.filter(_.issueId == issueId))
}

@Singleton
class IssueCustomFieldRepository @javax.inject.Inject() (customFieldValueRepository: CustomFieldValueRepository) {

  /** The issues that hold a value of the field. */
  def issueIdsOfCustomFieldId(customFieldId: CustomFieldId)(implicit io: IOContext): Future[List[IssueId]] =
    // Gives one issue id for each stored value of the field; issues with no value are not listed.
    Future.successful(customFieldValueRepository.values.filter(_.customField.id == customFieldId).map(_.issueId))
}
