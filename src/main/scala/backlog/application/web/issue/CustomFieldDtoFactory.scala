/*
 * Turns custom field values into display DTOs by formatting each value to HTML with an
 * HTMLCustomFieldFormat built from the user context, rendering service and project. Both overloads
 * return futures that are already completed, so no work is deferred.
 */
package backlog
package application.web.issue

import javax.inject.{ Inject, Singleton }

import application.web.customfield.HTMLCustomFieldFormat
import domain.model._
import domain.model.customfield.value.CustomFieldValue
import domain.model.project.Project
import domain.model.wiki.TextRenderingService

import scala.concurrent.Future

@Singleton
class CustomFieldDtoFactory @Inject() (textRenderingService: TextRenderingService) {

  def create(customFieldValue: CustomFieldValue, project: Project)(implicit ctx: UserContext): Future[CustomFieldDto] = {
    val value = new HTMLCustomFieldFormat(ctx, textRenderingService, project).format(customFieldValue)
    Future.successful(CustomFieldDto(customFieldValue.fieldType, customFieldValue.name, value))
  }

  def create(list: List[CustomFieldValue], project: Project)(implicit ctx: UserContext): Future[List[CustomFieldDto]] = {
    // One formatter is shared by the whole list instead of being built once per value.
    val formatter = new HTMLCustomFieldFormat(ctx, textRenderingService, project)
    Future.successful {
      list.map { v =>
        CustomFieldDto(v.fieldType, v.name, formatter.format(v))
      }
    }
  }
}
