/*
 * Gathers every choice list an issue edit form needs for one project into a single value. The
 * factory asks repositories for the project's issue types, categories, users and versions, and,
 * depending on the licence, its custom fields. It then adds priority, status and resolution, which
 * do not depend on the project.
 */
package backlog.application.web.issue

import javax.inject.Singleton
import javax.inject.Inject

import scala.concurrent.{ ExecutionContext, Future }
import backlog.domain.model.project.{ Category, CategoryRepository }
import backlog.domain.model.customfield.definition.{ CustomField, CustomFieldRepository }
import backlog.domain.model.project.{ IssueType, IssueTypeRepository }
import backlog.domain.model.project.Priority
import backlog.domain.model.project.Project
import backlog.domain.model.project.Resolution
import backlog.domain.model.project.Status
import backlog.domain.model.space.{ User, UserRepository }
import backlog.domain.model.UserContext
import backlog.domain.model.project.Version
import backlog.domain.model.project.VersionRepository
import backlog.support.IOContext

case class EditIssueTemplateDto(
  issueType: List[IssueType],
  priority: List[Priority],
  category: List[Category],
  user: List[User],
  version: List[Version],
  status: List[Status],
  resolution: List[Resolution],
  customField: List[CustomField]
)

@Singleton
class EditIssueTemplateDtoFactory @Inject() (
  issueTypeRepository: IssueTypeRepository,
  categoryRepository: CategoryRepository,
  userRepository: UserRepository,
  versionRepository: VersionRepository,
  customFieldRepository: CustomFieldRepository) {

  /**
   * If any repository future fails, the returned future fails and no partial template is built.
   */
  def create(project: Project)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[EditIssueTemplateDto] = {
    // The queries run one after another, not in parallel, because each starts inside the previous
    // one's flatMap, so total latency is the sum of the lookups.
    for {
      issueType <- issueTypeRepository.allIssueTypesOfProjectId(project.id)
      category <- categoryRepository.allCategoriesOfProjectId(project.id)
      user <- userRepository.allUsersOfProject(project.id)
      version <- versionRepository.allVersionsOfProjectId(project.id)
      // custom fields are only loaded when the licence allows them
      customField <- if (ctx.licence.attribute) customFieldRepository.allCustomFieldOfProject(project.id) else Future successful List()
    } yield {
      // Priority, status and resolution take every declared value rather than a project lookup.
      EditIssueTemplateDto(
        issueType = issueType,
        priority = Priority.values.toList,
        category = category,
        user = user,
        version = version,
        status = Status.values.toList,
        resolution = Resolution.values.toList,
        customField = customField)
    }
  }
}
