/*
 * Serves a project's shared files to users: it streams one file's content, searches files to offer
 * as links, and links files to an issue. Each method first runs a UserPrivilegeService membership
 * check limited to the Admin and Developer roles. Only inside that check's callback does it pick
 * an IO context and the appOperations execution context and touch the repository, client or domain
 * service. The check also wraps each callback's result in ProjectResource.
 */
package backlog.application.web.sharedfile

import java.io.InputStream
import java.time.LocalDate

import scala.concurrent.Future

import javax.inject.{ Inject, Singleton }

import backlog.application.{ ProjectResource, UserPrivilegeService }
import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ Issue, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileClient, SharedFileId, SharedFileRepository, SharedFileService, SharedFileSort }
import backlog.domain.model.space.{ Role, UserId }
import backlog.support.{ Contexts, IOContextProvider, Order }

@Singleton
case class SharedFileApplicationService @Inject()(contexts: Contexts,
                                                  ioContextProvider: IOContextProvider,
                                                  userPrivilegeService: UserPrivilegeService,
                                                  sharedFileClient: SharedFileClient,
                                                  sharedFileService: SharedFileService,
                                                  sharedFileRepository: SharedFileRepository,
                                                  sharedFileFragmentDtoFactory: SharedFileFragmentDtoFactory) {

  /**
   * Looks the file up under the project resolved from the given key, so a file id from another
   * project is not found.
   */
  def viewSharedFileImage(projectKey: String, sharedFileId: SharedFileId)(
      implicit ctx: UserContext): Future[ProjectResource[(SharedFile, InputStream)]] = {
    userPrivilegeService.isMemberOfProjectIdOrKey(
      projectKey,
      Seq(Role.Admin, Role.Developer)
    ) { project =>
      implicit val io = ioContextProvider.get()
      implicit val ec = contexts.appOperations

      sharedFileRepository.fileOfId(project.id, sharedFileId).flatMap { sf =>
        // A directory entry fails with "It is not a file." A file whose content the client does
        // not return fails with a message-less NoSuchElementException.
        if (sf.isFile)
          sharedFileClient
            .outputFile(ctx.space, project, ctx.user, sf.dir, sf.name)
            .map(is => Future.successful((sf, is)))
            .getOrElse(Future.failed(new NoSuchElementException()))
        else Future.failed(new NoSuchElementException("It is not a file."))
      }
    }
  }

  def findSharedFileForLink(projectId: ProjectId,
                            sort: SharedFileSort,
                            order: Order,
                            limit: Int,
                            fromDate: Option[LocalDate],
                            toDate: Option[LocalDate],
                            updatedUserId: Option[UserId],
                            query: String)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileFragmentDto]]] = {
    userPrivilegeService.isMemberOfProjectId(
      projectId,
      Seq(Role.Admin, Role.Developer)
    ) { project =>
      // The read-only IO context is enough here because this method only queries and builds DTOs.
      implicit val io = ioContextProvider.readOnly
      implicit val ec = contexts.appOperations

      sharedFileRepository
        .allFilesOfQuery(projectId, sort, order, limit, fromDate, toDate, updatedUserId, query)
        .flatMap(list => sharedFileFragmentDtoFactory.create(list))
    }
  }

  def addSharedFileLink(issueId: IssueId, sharedFileIds: List[SharedFileId])(
      implicit ctx: UserContext): Future[ProjectResource[Issue]] = {
    userPrivilegeService.isMemberOfIssueId(
      issueId,
      Seq(Role.Admin, Role.Developer)
    ) { (project, issue) =>
      implicit val ec = contexts.appOperations

      // The links are written inside a local transaction. The issue returned is the one loaded by
      // the membership check, not re-read after linking.
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          _ <- sharedFileService.linkSharedFile(issue, sharedFileIds)
        } yield issue
      }
    }
  }
}
