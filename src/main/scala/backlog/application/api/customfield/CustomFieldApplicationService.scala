/*
 * Manages a project's custom field definitions: reading them, creating, updating and deleting
 * them, and adding, renaming or removing the items of list-type fields. Each public method hands
 * its body to userPrivilegeService with the project id or key, or with no project at all for the
 * id lookup, and the body receives the resolved Project. The body then checks
 * ctx.licence.attribute before touching storage. Writes build a new CustomField through domain
 * methods and pass it to customFieldValidator, and only a Right result is persisted through
 * customFieldRepository. A Left result becomes a failed ValidationException carrying every error.
 */
package backlog
package application.api.customfield

import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.customfield.definition._
import backlog.support.Contexts
import backlog.domain.model.customfield.value.IssueCustomFieldRepository
import backlog.domain.model.error.{NoCustomFieldLicenceException, ValidationException}
import backlog.domain.model.job.JobService
import backlog.domain.model.project.Project
import backlog.domain.model.space.Role
import backlog.domain.model.UserContext
import backlog.support.{IOContext, IOContextProvider}

import scala.concurrent.Future
import javax.inject.{Inject, Singleton}

/**
 * The import of contexts.appOperations below supplies the implicit that the Future constructor,
 * flatMap and foreach calls in this class need.
 */
@Singleton
class CustomFieldApplicationService @Inject() (private[this] val contexts: Contexts,
                                               private[this] val ioContextProvider: IOContextProvider,
                                               private[this] val userPrivilegeService: UserPrivilegeService,
                                               private[this] val customFieldRepository: CustomFieldRepository,
                                               private[this] val issueCustomFieldRepository: IssueCustomFieldRepository,
                                               private[this] val jobService: JobService,
                                               private[this] val customFieldValidator: CustomFieldValidator){
  import contexts.appOperations

  /**
   * Any project member may read. The lookup is scoped to the resolved project's id, so a field id
   * belonging to another project goes through the repository with the wrong project. Without the
   * licence this single-field read fails with NoCustomFieldLicenceException, while the list reads
   * below return empty lists.
   */
  def customFieldOfId(projectIdOrKey: String, customFieldId: CustomFieldId)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey){ project =>
      val io = ioContextProvider.readOnly

      if (ctx.licence.attribute) {
        customFieldRepository.customFieldOfId(project.id, customFieldId)(io)
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * Without the licence this succeeds with Nil, so a caller cannot tell an unlicensed space from a
   * project that has no fields.
   */
  def allCustomFieldOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[CustomField]]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey){ project =>
      val io = ioContextProvider.readOnly

      if (ctx.licence.attribute) {
        customFieldRepository.allCustomFieldOfProject(project.id)(io)
      } else {
        Future.successful(Nil)
      }
    }
  }

  /**
   * This uses hasRole with no project, so the result is a plain List rather than a
   * ProjectResource. The ids are spread as varargs, so an empty Seq reaches the repository as an
   * empty argument list.
   */
  def allCustomFieldOfIds(ids: Seq[CustomFieldId])(implicit ctx: UserContext): Future[List[CustomField]] = {
    userPrivilegeService.hasRole() {
      val io = ioContextProvider.readOnly

      if (ctx.licence.attribute) {
        customFieldRepository.allCustomFieldOfIds(ids: _*)(io)
      } else {
        Future.successful(Nil)
      }
    }
  }

  def addCustomField(projectIdOrKey: String, command: AddCustomFieldCommand)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    // Writing requires the Admin role or project leadership. The same check guards update, delete
    // and the item update and removal below.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        // Creation runs inside futureLocalTx, so the validation and the insert share one
        // transactional IOContext.
        ioContextProvider.futureLocalTx { implicit io =>
          val applicableIssueTypes = command.applicableIssueTypes

          // The command's class and its customFieldType together select the factory. For example,
          // an AddListCustomFieldCommand with CheckBoxFieldType reaches addCheckBoxField, which
          // also takes allowInput. A pairing that no case lists, such as a text command carrying a
          // list type, raises a MatchError here.
          val added = command match {
            case c : AddTextCustomFieldCommand if c.customFieldType == CustomFieldType.InputTextFieldType =>
              project.addInputTextField(c.name, applicableIssueTypes, c.description, c.required)(ctx.user.id)
            case c : AddTextCustomFieldCommand if c.customFieldType == CustomFieldType.TextAreaFieldType =>
              project.addTextAreaField(c.name, applicableIssueTypes, c.description, c.required)(ctx.user.id)
            case c : AddNumericCustomFieldCommand =>
              project.addNumericField(c.name, applicableIssueTypes, c.description, c.required, c.min, c.max, c.initialValue, c.unit)(ctx.user.id)
            case c : AddDateCustomFieldCommand =>
              project.addDateField(c.name, applicableIssueTypes, c.description, c.required, c.min, c.max, c.initialValueType, c.initialDate, c.initialShift)(ctx.user.id)
            case c : AddListCustomFieldCommand if c.customFieldType == CustomFieldType.SingleListFieldType =>
              project.addSingleListField(c.name, applicableIssueTypes, c.description, c.required, c.items, c.allowAddItem)(ctx.user.id)
            case c : AddListCustomFieldCommand if c.customFieldType == CustomFieldType.MultiListFieldType =>
              project.addMultiListField(c.name, applicableIssueTypes, c.description, c.required, c.items, c.allowAddItem)(ctx.user.id)
            case c : AddListCustomFieldCommand if c.customFieldType == CustomFieldType.CheckBoxFieldType =>
              project.addCheckBoxField(c.name, applicableIssueTypes, c.description, c.required, c.items, c.allowAddItem, c.allowInput)(ctx.user.id)
            case c : AddListCustomFieldCommand if c.customFieldType == CustomFieldType.RadioFieldType =>
              project.addRadioField(c.name, applicableIssueTypes, c.description, c.required, c.items, c.allowAddItem, c.allowInput)(ctx.user.id)
          }

          // The yielded value is whatever customFieldRepository.add returns, not the unsaved
          // `added`. Any repository-assigned data is therefore part of the response.
          for {
            a <- customFieldValidator.validate(added).flatMap {
              case Right(a) => customFieldRepository.add(a)
              case Left(errors) => Future.failed(new ValidationException(errors: _*))
            }
          } yield {
            a
          }
        }
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * The existing field is loaded first, so a missing id fails before any command is applied. The
   * response is `modified`, the validated value, rather than the repository's update result.
   */
  def updateCustomField(projectIdOrKey: String, customFieldId: CustomFieldId, command: UpdateCustomFieldCommand)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        ioContextProvider.futureLocalTx { implicit io =>
          for {
            customField <- customFieldRepository.customFieldOfId(project.id, customFieldId)
            // Wrapping the dispatch in Future turns the helpers' IllegalArgumentException, raised
            // when the command kind does not match the stored field's class, into a failed Future.
            // Without the wrapper, the exception would escape the comprehension synchronously.
            modified <- Future {
              command match {
                case c: UpdateTextCustomFieldCommand => updateTextCustomField(customField, project, c)
                case c: UpdateNumericCustomFieldCommand => updateNumericField(customField, project, c)
                case c: UpdateDateCustomFieldCommand => updateDateField(customField, project, c)
                case c: UpdateListCustomFieldCommand => updateListCustomField(customField, project, c)
              }
            }
            _ <- customFieldValidator.validate(modified).flatMap {
              case Right(a) => customFieldRepository.update(a)
              case Left(errors) => Future.failed(new ValidationException(errors: _*))
            }
          } yield {
            modified
          }
        }
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * Deletion runs on ioContextProvider.get rather than in a transaction. The first lookup only
   * makes the chain fail when the field is not found in this project, and its value is discarded.
   */
  def deleteCustomField(projectIdOrKey: String, customFieldId: CustomFieldId)(implicit ctx: UserContext): Future[ProjectResource[Unit]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        implicit val io = ioContextProvider.get

        val result = for {
          _ <- customFieldRepository.customFieldOfId(project.id, customFieldId)
          // The ids of the issues that use this field are read before remove, so they are
          // available for re-indexing afterwards.
          issueIds <- issueCustomFieldRepository.issueIdsOfCustomFieldId(customFieldId)
          _ <- customFieldRepository.remove(customFieldId)
        } yield {
          issueIds
        }

        // Indexing jobs are queued, one per issue id, only when the whole chain succeeds. This is
        // a side effect: the returned Future does not wait for the queueing, and a failure inside
        // it does not reach the caller.
        result.foreach { issueIds =>
          issueIds.foreach{ issueId =>
            jobService.queueIndexingIssueJob(issueId)
          }
        }

        // The issue ids are dropped, so callers get only success or the chain's failure.
        result.map(_ => ())
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  def addCustomFieldItem(projectIdOrKey: String, customFieldId: CustomFieldId, command: AddCustomFieldItemCommand)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    // Unlike the other writes, adding an item also admits Role.Developer.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        implicit val io = ioContextProvider.get

        for {
          target <- customFieldRepository.customFieldOfId(project.id, customFieldId)
          // This binding runs inside the map of the lookup Future. A thrown
          // IllegalArgumentException for a non-list field therefore surfaces as a failed Future,
          // and validation and update are skipped.
          modified = target match {
            case c: ListCustomField => c.addItem(command.name)(ctx.user.id)
            case other => throw new IllegalArgumentException("Can not add a item to the custom field.")
          }
          // validate is called for its Either result. The repository's return value is ignored and
          // the yield gives `modified`.
          _ <- customFieldValidator.validate(modified).flatMap {
            case Right(a) => customFieldRepository.update(a)
            case Left(errors) => Future.failed(new ValidationException(errors: _*))
          }
        } yield {
          modified
        }
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * itemId is passed straight to ListCustomField.updateItem. Whether an unknown id is rejected
   * depends on that method and on the validator.
   */
  def updateCustomFieldItem(projectIdOrKey: String, customFieldId: CustomFieldId, itemId: Int, command: UpdateCustomFieldItemCommand)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        implicit val io = ioContextProvider.get

        for {
          target <- customFieldRepository.customFieldOfId(project.id, customFieldId)
          // As in addCustomFieldItem, a field that is not a ListCustomField fails the Future with
          // IllegalArgumentException before validation.
          modified = target match {
            case c: ListCustomField => c.updateItem(itemId, command.name)(ctx.user.id)
            case other => throw new IllegalArgumentException("Can not update the item.")
          }
          _ <- customFieldValidator.validate(modified).flatMap {
            case Right(a) => customFieldRepository.update(a)
            case Left(errors) => Future.failed(new ValidationException(errors: _*))
          }
        } yield {
          modified
        }
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * Item removal produces a modified copy of the field that is validated and saved with update.
   * The item is not deleted through a separate repository call.
   */
  def deleteCustomFieldItem(projectIdOrKey: String, customFieldId: CustomFieldId, itemId: Int)(implicit ctx: UserContext): Future[ProjectResource[CustomField]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin), projectLeader = true) { project =>
      if (ctx.licence.attribute) {
        implicit val io = ioContextProvider.get

        for {
          target <- customFieldRepository.customFieldOfId(project.id, customFieldId)
          // A non-list field fails here with IllegalArgumentException, so nothing is validated or
          // written.
          modified = target match {
            case c: ListCustomField => c.deleteItem(itemId)(ctx.user.id)
            case other => throw new IllegalArgumentException("Can not delete the item.")
          }
          _ <- customFieldValidator.validate(modified).flatMap {
            case Right(a) => customFieldRepository.update(a)
            case Left(errors) => Future.failed(new ValidationException(errors: _*))
          }
        } yield {
          modified
        }
      } else {
        Future.failed(new NoCustomFieldLicenceException("current plan is not customField available."))
      }
    }
  }

  /**
   * Each update helper accepts only the field class that matches its command and otherwise throws
   * an IllegalArgumentException with no message. The caller's Future wrapper turns that exception
   * into a failed result.
   */
  private def updateTextCustomField(customField: CustomField, project: Project, command: UpdateTextCustomFieldCommand)
                                   (implicit ctx: UserContext, io: IOContext): CustomField = {
    customField match {
      case c : TextCustomField => {
        val applicableIssueTypes = command.applicableIssueTypes
        c.update(command.name, applicableIssueTypes, command.description, command.required)(ctx.user.id)
      }
      case _ => throw new IllegalArgumentException
    }
  }

  private def updateNumericField(customField: CustomField, project: Project, command: UpdateNumericCustomFieldCommand)
                                (implicit ctx: UserContext, io: IOContext): CustomField = {
    customField match {
      // Numeric updates carry min, max, initialValue and unit. Checking these values against each
      // other is left to customFieldValidator after this returns.
      case c : NumericField => {
        val applicableIssueTypes = command.applicableIssueTypes
        c.update(command.name, applicableIssueTypes, command.description, command.required, command.min, command.max, command.initialValue, command.unit)(ctx.user.id)
      }
      case _ => throw new IllegalArgumentException
    }
  }

  private def updateDateField(customField: CustomField, project: Project, command: UpdateDateCustomFieldCommand)
                             (implicit ctx: UserContext, io: IOContext): CustomField = {
    customField match {
      // Date updates pass initialValueType together with initialDate and initialShift. How these
      // combine is decided by DateField.update and the validator.
      case c : DateField => {
        val applicableIssueTypes = command.applicableIssueTypes
        c.update(command.name, applicableIssueTypes, command.description, command.required, command.min, command.max, command.initialValueType, command.initialDate, command.initialShift)(ctx.user.id)
      }
      case _ => throw new IllegalArgumentException
    }
  }

  private def updateListCustomField(customField: CustomField, project: Project, command: UpdateListCustomFieldCommand)
                                   (implicit ctx: UserContext, io: IOContext): CustomField = {
    customField match {
      case c: ListCustomField => {
        val applicableIssueTypes = command.applicableIssueTypes

        // allowAddItem and allowInput are passed for every ListCustomField subtype, in the same
        // way that the add path gives allowInput to check box and radio fields.
        c.update(command.name, applicableIssueTypes, command.description, command.required, command.items, command.allowAddItem, command.allowInput)(ctx.user.id)
      }
      case _ => throw new IllegalArgumentException
    }
  }
}
