/*
 * Handles reading, adding, updating and deleting a project's issue types. Each call goes through
 * userPrivilegeService.isMemberOfProjectIdOrKey, which takes the project id or key and runs the
 * given block with the resolved project. Reads use ioContextProvider.readOnly. Writes pass the
 * roles Admin and Developer plus projectLeader = true, and take their io from
 * ioContextProvider.get() or futureLocalTx. Adds and updates first build the new issue type value,
 * run IssueTypeValidator on it and persist it only on a Right result.
 */
package backlog.application.api.project

import backlog.application.ProjectResource
import backlog.domain.model.UserContext
import backlog.application.UserPrivilegeService
import backlog.domain.model.error.ValidationException
import backlog.domain.model.project.{
  IssueType,
  IssueTypeId,
  IssueTypeRepository,
  IssueTypeService,
  IssueTypeValidator
}
import backlog.domain.model.space.Role
import backlog.support.{ Contexts, IOContextProvider }
import javax.inject.{ Inject, Singleton }

import scala.concurrent.Future

@Singleton
class IssueTypeApplicationService @Inject() (contexts: Contexts,
                                             ioContextProvider: IOContextProvider,
                                             userPrivilegeService: UserPrivilegeService,
                                             issueTypeService: IssueTypeService,
                                             issueTypeRepository: IssueTypeRepository) {
  import contexts.appOperations

  /**
   * The repository lookup takes the resolved project's id together with the issue type id, so the
   * issue type is always looked up under the project named by idOrKey.
   */
  def issueTypeOfId(idOrKey: String, issueTypeId: IssueTypeId)(
      implicit ctx: UserContext): Future[ProjectResource[IssueType]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(idOrKey) { project =>
      val io = ioContextProvider.readOnly
      issueTypeRepository.issueTypeOfId(project.id, issueTypeId)(io)
    }

  def allIssueType(idOrKey: String)(
      implicit ctx: UserContext): Future[ProjectResource[List[IssueType]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(idOrKey) { project =>
      val io = ioContextProvider.readOnly
      issueTypeRepository.allIssueTypesOfProjectId(project.id)(io)
    }

  def addIssueType(projectIdOrKey: String, command: AddIssueTypeCommand)(
      implicit ctx: UserContext): Future[ProjectResource[IssueType]] =
    // The new issue type is built from the resolved project, using the command's name and color
    // and the calling user's id.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin, Role.Developer),
                                                  projectLeader = true)(
      project => {
        implicit val io = ioContextProvider.get()
        val issueType   = project.addIssueType(command.name, command.color, ctx.user.id)
        // A Left from validation becomes a failed Future wrapping ValidationException, so the
        // repository add is never reached for invalid input.
        IssueTypeValidator.validate(issueType).flatMap[IssueType] {
          case Right(a)     => issueTypeRepository.add(a)(io)
          case Left(errors) => Future.failed(new ValidationException(errors))
        }
      }
    )

  def updateIssueType(projectIdOrKey: String,
                      issueTypeId: IssueTypeId,
                      command: UpdateIssueTypeCommand)(
      implicit ctx: UserContext): Future[ProjectResource[IssueType]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin, Role.Developer),
                                                  projectLeader = true)(
      project => {
        implicit val io = ioContextProvider.get()

        for {
          // The stored issue type must be found before update is applied. A failed lookup
          // short-circuits the for-comprehension, so neither validation nor the repository update
          // runs.
          issueType <- issueTypeRepository.issueTypeOfId(project.id, issueTypeId)(io)
          updated <- IssueTypeValidator
            .validate(issueType.update(command.name, command.color, ctx.user.id))
            .flatMap[IssueType] {
              case Right(a)     => issueTypeRepository.update(a)(io)
              case Left(errors) => Future.failed(new ValidationException(errors))
            }
        } yield updated
      }
    )

  def deleteIssueType(projectIdOrKey: String,
                      issueTypeId: IssueTypeId,
                      command: DeleteIssueTypeCommand)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey,
                                                  Seq(Role.Admin, Role.Developer),
                                                  projectLeader = true)(
      project =>
        ioContextProvider.futureLocalTx { implicit io =>
          // The lookup and the service deletion share the io that futureLocalTx supplies, and the
          // deletion runs only after the lookup succeeds. command.substituteIssueTypeId is passed
          // through unchanged to issueTypeService.deleteIssueType.
          for {
            deletedTargetIssueType <- issueTypeRepository.issueTypeOfId(project.id, issueTypeId)
            _ <- issueTypeService.deleteIssueType(deletedTargetIssueType,
                                                  command.substituteIssueTypeId)
          } yield ()
        }
    )

}
