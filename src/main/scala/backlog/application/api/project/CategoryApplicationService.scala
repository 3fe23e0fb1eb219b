/*
 * Exposes category reads, adds, updates and deletes for a project given by id or key. Each method
 * runs inside userPrivilegeService.isMemberOfProjectIdOrKey, which hands the body the project to
 * work on. Reads take ioContextProvider.readOnly and go straight to categoryRepository. Add and
 * update take ioContextProvider.get and pass the built category through CategoryValidator before
 * saving. Delete is handed to categoryService inside futureLocalTx.
 */
package backlog.application.api.project

import backlog.application.UserPrivilegeService
import backlog.domain.model.error.ValidationException
import backlog.domain.model.project._
import backlog.domain.model.space.Role
import backlog.domain.model.UserContext
import backlog.support.{ Contexts, IOContextProvider }
import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future

@Singleton
class CategoryApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    categoryService: CategoryService,
    categoryRepository: CategoryRepository
) {

  import contexts._

  def categoryOfId(projectIdOrKey: String, categoryId: CategoryId)(implicit ctx: UserContext) = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      val io = ioContextProvider.readOnly
      categoryRepository.categoryOfId(project.id, categoryId)(io)
    }
  }

  def allCategory(projectIdOrKey: String)(implicit ctx: UserContext) = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      val io = ioContextProvider.readOnly
      categoryRepository.allCategoriesOfProjectId(project.id)(io)
    }
  }

  def addCategory(projectIdOrKey: String, command: AddCategoryCommand)(
      implicit
      ctx: UserContext
  ) = {
    // Writes pass the Admin and Developer roles plus projectLeader = true, unlike the reads, which
    // call the check with the project id or key alone.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      val io       = ioContextProvider.get
      val category = project.addCategory(command.name, by = ctx.user.id)
      // A Left of validation errors becomes a failed Future carrying ValidationException, so
      // nothing is added; a Right is stored as it is.
      CategoryValidator.validate(category)(io).flatMap {
        case Right(a) =>
          categoryRepository.add(a)(io)
        case Left(errors) =>
          Future.failed(new ValidationException(errors))
      }
    }
  }

  def updateCategory(projectIdOrKey: String, categoryId: CategoryId, command: UpdateCategoryCommand)(
      implicit
      ctx: UserContext
  ) = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      val io = ioContextProvider.get
      for {
        // The category is loaded first; if that Future fails, validation and the update never run.
        category <- categoryRepository.categoryOfId(project.id, categoryId)(io)
        updated <- CategoryValidator.validate(category.update(command.name, by = ctx.user.id))(io).flatMap {
          case Right(a) =>
            categoryRepository.update(a)(io)
          case Left(errors) =>
            Future.failed(new ValidationException(errors))
        }
      } yield updated
    }
  }

  def deleteCategory(projectIdOrKey: String, categoryId: CategoryId)(implicit ctx: UserContext) = {
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      // The implicit io from futureLocalTx reaches categoryService.deleteCategory, so all of its
      // work shares that one context.
      ioContextProvider.futureLocalTx { implicit io =>
        categoryService.deleteCategory(project.id, categoryId)
      }
    }
  }

}
