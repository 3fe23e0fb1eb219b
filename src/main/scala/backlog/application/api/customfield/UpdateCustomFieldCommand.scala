/*
 * Data-only update commands for four kinds of custom field (text, numeric, date and list), each
 * case class carrying the trait's shared settings plus its own kind's settings, so code holding
 * the trait can read the shared ones without matching on the kind.
 */
package backlog.application.api.customfield

import backlog.domain.model.project.IssueTypeId

import java.time.LocalDate

/**
 * Every setting is an Option, so a command can carry any subset of settings; None means the
 * command gives no value for that setting.
 */
trait UpdateCustomFieldCommand {
  val name: Option[String]
  val applicableIssueTypes: Option[List[IssueTypeId]]
  /**
   * The nested Option separates "not given" (None) from "given as empty" (Some(None)), while
   * Some(Some("text")) gives an actual description.
   */
  val description: Option[Option[String]]
  val required: Option[Boolean]
}

case class UpdateTextCustomFieldCommand(name: Option[String],
                                        applicableIssueTypes: Option[List[IssueTypeId]],
                                        description: Option[Option[String]],
                                        required: Option[Boolean]
                                       ) extends UpdateCustomFieldCommand

/**
 * min, max, initialValue and unit use the same nesting, so each of them can also be given as
 * empty.
 */
case class UpdateNumericCustomFieldCommand(name: Option[String],
                                           applicableIssueTypes: Option[List[IssueTypeId]],
                                           description: Option[Option[String]],
                                           required: Option[Boolean],
                                           min: Option[Option[Double]],
                                           max: Option[Option[Double]],
                                           initialValue: Option[Option[Double]],
                                           unit: Option[Option[String]]
                                          ) extends UpdateCustomFieldCommand

/**
 * min, max and initialValueType are nested and can be given as empty, while initialDate and
 * initialShift are single Options and can only be given or left out.
 */
case class UpdateDateCustomFieldCommand(name: Option[String],
                                        applicableIssueTypes: Option[List[IssueTypeId]],
                                        description: Option[Option[String]],
                                        required: Option[Boolean],
                                        min: Option[Option[LocalDate]],
                                        max: Option[Option[LocalDate]],
                                        initialValueType: Option[Option[Int]],
                                        initialDate: Option[LocalDate],
                                        initialShift: Option[Int]
                                       ) extends UpdateCustomFieldCommand

/**
 * items is one Option over the whole list, so a command gives either a full list of item names or
 * none, and Some(Nil) is a given but empty list.
 */
case class UpdateListCustomFieldCommand(name: Option[String],
                                        applicableIssueTypes: Option[List[IssueTypeId]],
                                        description: Option[Option[String]],
                                        required: Option[Boolean],
                                        items: Option[List[String]],
                                        allowAddItem: Option[Boolean],
                                        allowInput: Option[Boolean]) extends UpdateCustomFieldCommand
