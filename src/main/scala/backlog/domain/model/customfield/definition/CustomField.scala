/*
 * Custom field definitions of a project, the repository that stores them and the validator that
 * checks them. Each of the four field kinds has an update method that builds a changed copy: a
 * None argument keeps the current value, a nested Some(None) clears an optional one, and every
 * update records the updating user. List fields also number their items and add, rename or delete
 * them by number. The repository gives a field its id when it is added, and removes the issues'
 * values of a field together with the field. The validator is meant to run on a field before it is
 * stored.
 */
package backlog.domain.model.customfield.definition

import java.time.LocalDate
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.Validator
import backlog.domain.model.customfield.value.CustomFieldValueRepository
import backlog.domain.model.error.ValidationError
import backlog.domain.model.project.{ IssueTypeId, ProjectId, ProjectRepository }
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.support.{ IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

/**
 * toString is the bare number, so messages such as "No such custom field: 7" show only the number.
 */
case class CustomFieldId(value: Int) {
  override def toString: String = value.toString
}

/** The kinds of custom field; dataType is the digit of the kind's value in a search (1 text, 2 number, 3 date, 4 list). */
sealed abstract class CustomFieldType(val dataType: Int)

/**
 * dataType alone cannot tell the kinds apart: both text kinds share 1 and all four list kinds
 * share 4.
 */
object CustomFieldType {
  case object InputTextFieldType  extends CustomFieldType(1)
  case object TextAreaFieldType   extends CustomFieldType(1)
  case object NumericFieldType    extends CustomFieldType(2)
  case object DateFieldType       extends CustomFieldType(3)
  case object SingleListFieldType extends CustomFieldType(4)
  case object MultiListFieldType  extends CustomFieldType(4)
  case object CheckBoxFieldType   extends CustomFieldType(4)
  case object RadioFieldType      extends CustomFieldType(4)
}

/**
 * Within one list field, item ids start at 1; see itemsOf, addItem and ListCustomField.create.
 */
case class CustomFieldItem(id: Int, label: String)

/**
 * Every part is optional; the validator reports an error when both min and max are set and min is
 * greater than max.
 */
case class NumericProperty(min: Option[Double], max: Option[Double], initialValue: Option[Double], unit: Option[String])

/** A field that the issues of a project carry beside their own. */
sealed trait CustomField {
  def id: CustomFieldId
  def projectId: ProjectId
  def customFieldType: CustomFieldType
  def name: String
  def applicableIssueTypes: List[IssueTypeId]
  def description: String
  def required: Boolean
  def updatedUserId: Option[UserId]
}

/**
 * Shared by the four update methods. A cleared description becomes the empty string, because
 * description is a plain String: Some(None) with current "old" gives "", and None gives "old".
 */
private[definition] object Updates {
  /** None keeps the value, Some(None) clears it, Some(Some(v)) sets it. */
  def description(update: Option[Option[String]], current: String): String = update.fold(current)(_.getOrElse(""))
}

/**
 * Unlike the numeric and date fields, the type is a constructor argument, because this one class
 * serves both text kinds.
 */
case class TextCustomField(id: CustomFieldId, projectId: ProjectId, customFieldType: CustomFieldType, name: String,
                           applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                           updatedUserId: Option[UserId]) extends CustomField {
  def update(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]], description: Option[Option[String]],
             required: Option[Boolean])(updatedUserId: UserId): CustomField =
    // updatedUserId is replaced even when every other argument is None, so a call that changes
    // nothing still records the user.
    copy(name = name.getOrElse(this.name), applicableIssueTypes = applicableIssueTypes.getOrElse(this.applicableIssueTypes),
      description = Updates.description(description, this.description), required = required.getOrElse(this.required),
      updatedUserId = Some(updatedUserId))
}

case class NumericField(id: CustomFieldId, projectId: ProjectId, name: String, applicableIssueTypes: List[IssueTypeId],
                        description: String, required: Boolean, property: NumericProperty, updatedUserId: Option[UserId])
    extends CustomField {
  /**
   * Fixed here rather than taken as an argument, so a NumericField always reports the numeric
   * type.
   */
  val customFieldType: CustomFieldType = CustomFieldType.NumericFieldType

  def update(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]], description: Option[Option[String]],
             required: Option[Boolean], min: Option[Option[Double]], max: Option[Option[Double]], initialValue: Option[Option[Double]],
             unit: Option[Option[String]])(updatedUserId: UserId): CustomField =
    // The whole property is rebuilt. Each part follows the nested-Option rule: min = Some(None)
    // clears the minimum, and min = None keeps property.min. The order of min and max is not
    // checked here; CustomFieldValidator checks it.
    copy(name = name.getOrElse(this.name), applicableIssueTypes = applicableIssueTypes.getOrElse(this.applicableIssueTypes),
      description = Updates.description(description, this.description), required = required.getOrElse(this.required),
      property = NumericProperty(min.getOrElse(property.min), max.getOrElse(property.max), initialValue.getOrElse(property.initialValue),
        unit.getOrElse(property.unit)),
      updatedUserId = Some(updatedUserId))
}

case class DateField(id: CustomFieldId, projectId: ProjectId, name: String, applicableIssueTypes: List[IssueTypeId], description: String,
                     required: Boolean, min: Option[LocalDate], max: Option[LocalDate], initialValueType: Option[Int],
                     initialDate: Option[LocalDate], initialShift: Option[Int], updatedUserId: Option[UserId]) extends CustomField {
  /**
   * Fixed here, so a DateField always reports the date type.
   */
  val customFieldType: CustomFieldType = CustomFieldType.DateFieldType

  def update(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]], description: Option[Option[String]],
             required: Option[Boolean], min: Option[Option[LocalDate]], max: Option[Option[LocalDate]],
             initialValueType: Option[Option[Int]], initialDate: Option[LocalDate], initialShift: Option[Int])(updatedUserId: UserId): CustomField =
    // min, max and initialValueType are nested Options and can be cleared. initialDate and
    // initialShift use orElse on a single Option, so None keeps the current value and this method
    // can never clear them.
    copy(name = name.getOrElse(this.name), applicableIssueTypes = applicableIssueTypes.getOrElse(this.applicableIssueTypes),
      description = Updates.description(description, this.description), required = required.getOrElse(this.required),
      min = min.getOrElse(this.min), max = max.getOrElse(this.max), initialValueType = initialValueType.getOrElse(this.initialValueType),
      initialDate = initialDate.orElse(this.initialDate), initialShift = initialShift.orElse(this.initialShift),
      updatedUserId = Some(updatedUserId))
}

/** A single list, multi list, check box or radio field; allowInput lets check boxes and radios take other text. */
case class ListCustomField(id: CustomFieldId, projectId: ProjectId, customFieldType: CustomFieldType, name: String,
                           applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
                           items: List[CustomFieldItem], allowAddItem: Boolean, allowInput: Boolean, updatedUserId: Option[UserId])
    extends CustomField {

  /**
   * Numbers labels from 1 in list order: List("a", "b") gives items 1 "a" and 2 "b". The ids of
   * the items being replaced are not kept.
   */
  private def itemsOf(labels: List[String]) = labels.zipWithIndex.map { case (label, i) => CustomFieldItem(i + 1, label) }

  /**
   * Throws directly rather than returning a failed Future, so updateItem and deleteItem throw at
   * the call for an unknown id.
   */
  private def item(itemId: Int) = items.find(_.id == itemId).getOrElse(throw new NoSuchElementException(s"No such item: $itemId"))

  def update(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]], description: Option[Option[String]],
             required: Option[Boolean], items: Option[List[String]], allowAddItem: Option[Boolean], allowInput: Option[Boolean])(
      updatedUserId: UserId): CustomField =
    // A given item list replaces the whole list and is renumbered from 1 by itemsOf.
    copy(name = name.getOrElse(this.name), applicableIssueTypes = applicableIssueTypes.getOrElse(this.applicableIssueTypes),
      description = Updates.description(description, this.description), required = required.getOrElse(this.required),
      items = items.map(itemsOf).getOrElse(this.items), allowAddItem = allowAddItem.getOrElse(this.allowAddItem),
      allowInput = allowInput.getOrElse(this.allowInput), updatedUserId = Some(updatedUserId))

  def addItem(name: String)(updatedUserId: UserId): CustomField =
    // The new id is one above the highest current id, and the 0 makes an empty list start at 1.
    // For ids 1 and 3 the new id is 4. After deleting the top item 3 from items 1, 2 and 3, the
    // next added item gets 3 again.
    copy(items = items :+ CustomFieldItem((0 :: items.map(_.id)).max + 1, name), updatedUserId = Some(updatedUserId))

  def updateItem(itemId: Int, name: String)(updatedUserId: UserId): CustomField = {
    // Looked up first, so an unknown id throws before any copy is made.
    val target = item(itemId)
    // Only the label changes; the item keeps its id and its place in the list.
    copy(items = items.map(i => if (i == target) i.copy(label = name) else i), updatedUserId = Some(updatedUserId))
  }

  def deleteItem(itemId: Int)(updatedUserId: UserId): CustomField =
    // item(itemId) runs once for each element, so with an empty item list it never runs: deleting
    // any id returns an unchanged copy instead of throwing.
    copy(items = items.filterNot(_ == item(itemId)), updatedUserId = Some(updatedUserId))
}

object ListCustomField {
  def create(projectId: ProjectId, customFieldType: CustomFieldType, name: String, applicableIssueTypes: List[IssueTypeId],
             description: String, required: Boolean, items: List[String], allowAddItem: Boolean, allowInput: Boolean,
             by: UserId): ListCustomField =
    // The id is 0 until CustomFieldRepository.add assigns one. Items are numbered from 1, as in
    // itemsOf.
    ListCustomField(CustomFieldId(0), projectId, customFieldType, name, applicableIssueTypes, description, required,
      items.zipWithIndex.map { case (label, i) => CustomFieldItem(i + 1, label) }, allowAddItem, allowInput, Some(by))
}

@Singleton
class CustomFieldRepository @Inject() (projectRepository: ProjectRepository, customFieldValueRepository: CustomFieldValueRepository) {
  /**
   * Keyed by field id. It is visible to the rest of the model package.
   */
  private[model] val fields = new Table[CustomFieldId, CustomField](_.id)

  def customFieldOfId(projectId: ProjectId, customFieldId: CustomFieldId)(implicit io: IOContext): Future[CustomField] =
    // Both the id and the project must match, so the id of another project's field is treated as
    // absent.
    fields.one(s"No such custom field: $customFieldId")(f => f.id == customFieldId && f.projectId == projectId)

  def allCustomFieldOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[CustomField]] =
    Future.successful(fields.filter(_.projectId == projectId))

  def allCustomFieldOfIds(ids: CustomFieldId*)(implicit io: IOContext): Future[List[CustomField]] =
    // An empty ids list gives an empty result, and ids with no field are ignored.
    Future.successful(fields.filter(f => ids.contains(f.id)))

  def add(customField: CustomField)(implicit io: IOContext): Future[CustomField] = {
    // Any id carried by the given field is replaced, so callers can pass a field built with
    // CustomFieldId(0).
    val id = CustomFieldId(fields.nextId())
    // Each case class needs its own copy call to set the id. Because CustomField is sealed, these
    // four cases cover every kind.
    fields.put(customField match {
      case f: TextCustomField => f.copy(id = id)
      case f: NumericField    => f.copy(id = id)
      case f: DateField       => f.copy(id = id)
      case f: ListCustomField => f.copy(id = id)
    })
  }

  /**
   * Stores the field under its own id, replacing the field already stored with that id.
   */
  def update(customField: CustomField)(implicit io: IOContext): Future[CustomField] = fields.put(customField)

  /** Removes the field and the issues' values of it. */
  def remove(customFieldId: CustomFieldId)(implicit io: IOContext): Future[Unit] = {
    // The values table is keyed by (issue, field id); every value of this field is dropped before
    // the field itself.
    customFieldValueRepository.values.remove(_.customField.id == customFieldId)
    fields.remove(_.id == customFieldId)
  }

  def countAttributeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    // For each field, looks up its project and counts the field only if that project is in the
    // space. A field whose project is not found is not counted.
    Future.successful(fields.filter(f => projectRepository.projects.find(_.id == f.projectId).exists(_.spaceId == spaceId)).size.toLong)
}

/** A field needs a name unique in its project, bounds in order, and a list field at least one item. */
@Singleton
class CustomFieldValidator @Inject() (customFieldRepository: CustomFieldRepository) extends Validator[CustomField] {
  val NameMaxLength = 255

  /**
   * Reports an error on "max" only when both bounds are set and min is greater: min 5 with max 3
   * fails, while min 3 with max 3 passes.
   */
  private def ordered[A](min: Option[A], max: Option[A])(implicit o: Ordering[A]) =
    if (min.isDefined && max.isDefined && o.gt(min.get, max.get)) List(ValidationError("max", "err.order.max")) else Nil

  override def test(a: CustomField)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    customFieldRepository.allCustomFieldOfProject(a.projectId).map { fields =>
      // Only the first failing name check is reported. A blank name (after trimming) is required,
      // a name over 255 characters fails on its untrimmed length, and the duplicate check compares
      // exact, case-sensitive names while skipping the field with the same id.
      val name =
        if (a.name.trim.isEmpty) List(ValidationError("name", "err.required.name"))
        else if (a.name.length > NameMaxLength) List(ValidationError("name", "err.stringlength.name", Seq(1, NameMaxLength)))
        else if (fields.exists(f => f.name == a.name && f.id != a.id)) List(ValidationError("name", "err.duplicate.customFieldName"))
        else Nil
      // Kind-specific errors are added after any name error, so one call can return two errors.
      name ++ (a match {
        case f: NumericField    => ordered(f.property.min, f.property.max)
        // Dates have no implicit Ordering here, so one is built from isBefore.
        case f: DateField       => ordered(f.min, f.max)(Ordering.fromLessThan(_ isBefore _))
        case f: ListCustomField => if (f.items.isEmpty) List(ValidationError("items", "err.required.items")) else Nil
        case _: TextCustomField => Nil
      })
    }
}
