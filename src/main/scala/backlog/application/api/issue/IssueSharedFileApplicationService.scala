/*
 * Serves issue-scoped shared file operations: reading one or all files of an issue, linking a file
 * to an issue and removing such a link. Each method first passes the issue id or key and the Admin
 * and Developer roles to userPrivilegeService.isMemberOfIssueIdOrKey, then runs its body with the
 * resolved project and issue. Reads use a read-only IO context, linking runs in a local
 * transaction and unlinking uses the default IO context. Results are turned into JSON by
 * sharedFileJsonFactory.
 */
package backlog.application.api.issue

import javax.inject.{Inject, Singleton}

import backlog.application.api.sharedfile.{SharedFileJson, SharedFileJsonFactory}
import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.activity.ProjectActivityService
import backlog.domain.model.issue.IssueSharedFileLinkRepository
import backlog.domain.model.job.JobService
import backlog.domain.model.sharedfile._
import backlog.domain.model.space.Role
import backlog.domain.model.UserContext
import backlog.support.{Contexts, IOContextProvider}

import scala.concurrent.Future

@Singleton
class IssueSharedFileApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    sharedFileRepository: SharedFileRepository,
    issueSharedFileLinkRepository: IssueSharedFileLinkRepository,
    sharedFileService: SharedFileService,
    projectActivityService: ProjectActivityService,
    jobService: JobService,
    sharedFileJsonFactory: SharedFileJsonFactory) {

  import contexts.appOperations

  def sharedFilesOfId(issueIdOrKey: String, sharedFileId: SharedFileId)(
      implicit ctx: UserContext): Future[ProjectResource[SharedFileJson]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(
      issueIdOrKey,
      Seq(Role.Admin, Role.Developer)) { (project, issue) =>
      implicit val io = ioContextProvider.readOnly
      // The file is looked up by the issue's project id, unlike allFilesOfIssue and fileOfIssue
      // below, which key on the issue id.
      sharedFileRepository.fileOfId(issue.projectId, sharedFileId).flatMap { sharedFile =>
        sharedFileJsonFactory.create(sharedFile)
      }
    }
  }

  def allSharedFilesOfIssue(issueIdOrKey: String)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileJson]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(
      issueIdOrKey,
      Seq(Role.Admin, Role.Developer)) { (project, issue) =>
      implicit val io = ioContextProvider.readOnly
      sharedFileRepository.allFilesOfIssue(issue.id).flatMap { files =>
        sharedFileJsonFactory.create(files)
      }
    }
  }

  def linkSharedFile(issueIdOrKey: String, command: LinkSharedFileCommand)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileJson]]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(
      issueIdOrKey,
      Seq(Role.Admin, Role.Developer)) { (project, issue) =>
      // Linking and building the JSON run inside the one futureLocalTx block, so both steps share
      // the same io context.
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          sharedFiles <- sharedFileService.linkSharedFile(issue, command.fileId)
          json        <- sharedFileJsonFactory.create(sharedFiles)
        } yield json
      }
    }
  }

  def unlinkSharedFile(issueIdOrKey: String, sharedFileId: SharedFileId)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] = {
    userPrivilegeService.isMemberOfIssueIdOrKey(
      issueIdOrKey,
      Seq(Role.Admin, Role.Developer)) { (project, issue) =>
      implicit val io = ioContextProvider.get
      // 共有ファイル取得
      for {
        // remove is only called once this Future succeeds, so a failed lookup of the file through
        // the issue skips the removal and fails the result.
        sharedFile <- sharedFileRepository.fileOfIssue(issue.id, sharedFileId)
        _          <- issueSharedFileLinkRepository.remove(issue.id, sharedFile.id)
      } yield ()
    }
  }

}
