/*
 * Serves reads and writes of a project's versions for the user in the implicit UserContext. Each
 * method first passes the project id or key to userPrivilegeService.isMemberOfProjectIdOrKey,
 * which hands the resolved project to the body. Reads use a read-only IO context. Writes validate
 * with VersionValidator, save through the repository and record a project activity. Once the
 * future succeeds, they queue a webhook job for that activity and return only the version or Unit.
 */
package backlog.application.api.project

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.error.ValidationException
import backlog.domain.model.job.JobService
import backlog.domain.model.activity.ProjectActivityService
import backlog.domain.model.project._
import backlog.domain.model.space.Role
import backlog.support.DisplayOrderLike._
import backlog.support.{ Contexts, IOContextProvider }

import scala.concurrent.Future

@Singleton
class VersionApplicationService @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    versionService: VersionService,
    versionRepository: VersionRepository,
    projectActivityService: ProjectActivityService,
    jobService: JobService
) {

  import contexts.appOperations

  /**
   * Returns a single version of the project.
   */
  def versionsOfId(projectIdOrKey: String, versionId: VersionId)(implicit ctx: UserContext): Future[ProjectResource[Version]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      val io = ioContextProvider.readOnly
      versionRepository.versionOfId(project.id, versionId)(io)
    }

  /**
   * Returns all versions of the project.
   */
  def allVersionsOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[Version]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      val io = ioContextProvider.readOnly
      versionRepository.allVersionsOfProjectId(project.id)(io)
    }

  /**
   * Adds a version to the project and reorders all of its versions.
   */
  def addVersion(projectIdOrKey: String, command: AddVersionCommand)(implicit ctx: UserContext): Future[ProjectResource[Version]] =
    // Only the Admin and Developer roles are passed here, so other members cannot add versions.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer)) { project =>
      val result = ioContextProvider.futureLocalTx { implicit io =>
        // The new version carries the command's fields and the caller's user id, and is validated
        // before anything is stored.
        val newVersion = project.addVersion(command.name, command.description, command.startDate, command.releaseDueDate, ctx.user.id)
        for {
          // Existing versions are loaded before the add, so the list given to reorder holds the
          // new version first. For existing A and B that list is (new, A, B), and every version
          // reorder returns is written back with update.
          allVersion <- versionRepository.allVersionsOfProjectId(project.id)
          version <- VersionValidator.validate(newVersion).flatMap {
            case Right(a)     => versionRepository.add(a)
            // Validation errors become a failed future, so no reorder, activity or webhook
            // follows.
            case Left(errors) => Future.failed(new ValidationException(errors))
          }
          _ <- Future.sequence(reorder(version +: allVersion) map versionRepository.update)
          activity <- projectActivityService.addVersionCreated(version)
        } yield (version, activity)
      }
      // foreach runs only on success and queues the webhook outside the futureLocalTx block.
      result foreach { case (_, activity) => jobService.queueRequestWebhookJob(activity) }
      result map (_._1)
    }

  /**
   * Updates a version of the project.
   */
  def updateVersion(projectIdOrKey: String, versionId: VersionId, command: UpdateVersionCommand)(
    implicit
    ctx: UserContext
  ): Future[ProjectResource[Version]] = {
    // Unlike add and delete, update takes the context from ioContextProvider.get before the
    // privilege check, with no futureLocalTx around its steps.
    implicit val io = ioContextProvider.get
    // projectLeader = true is passed alongside the Admin and Developer roles.
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      val result = for {
        version <- versionRepository.versionOfId(project.id, versionId)
        updated <- VersionValidator.validate(version.update(
          name = command.name,
          description = command.description,
          startDate = command.startDate,
          releaseDueDate = command.releaseDueDate,
          archived = command.archived,
          userId = ctx.user.id
        )).flatMap {
          case Right(a)     => versionRepository.update(a)
          case Left(errors) => Future.failed(new ValidationException(errors))
        }
        // The activity gets both the version as loaded and the stored update.
        activity <- projectActivityService.addVersionUpdated(version, updated)
      } yield (updated, activity)
      result foreach { case (_, activity) => jobService.queueRequestWebhookJob(activity) }
      result map (_._1)
    }
  }

  /**
   * Deletes a version of the project.
   */
  def deleteVersion(projectIdOrKey: String, versionId: VersionId)(implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey, Seq(Role.Admin, Role.Developer), projectLeader = true) { project =>
      val result = ioContextProvider.futureLocalTx { implicit io =>
        for {
          version <- versionRepository.versionOfId(project.id, versionId)
          // Deletion itself is left to versionService, and the activity records the deleting
          // user's id.
          _ <- versionService.deleteVersion(version)
          activity <- projectActivityService.addVersionDeleted(version, Some(ctx.user.id))
        } yield activity
      }
      // The webhook is queued only if lookup, delete and activity all succeed, and the activity is
      // then dropped for Unit.
      result foreach jobService.queueRequestWebhookJob
      result map (_ => ())
    }

}
