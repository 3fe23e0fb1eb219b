/*
 * Serves the wiki endpoints by wrapping each operation in a UserPrivilegeService check that
 * resolves the wiki or project, enforces membership and sometimes a role, and hands the loaded
 * entities to a closure. Inside the closure, repositories or the wiki domain services do the work
 * and JSON factories turn the results into response objects. Reads mostly run with a read-only IO
 * context. Writes mostly run in ioContextProvider.futureLocalTx, so their steps share one local
 * transaction. Every future here is scheduled on the appOperations execution context imported from
 * Contexts.
 */
package backlog.application.api.wiki

import javax.inject.{Inject, Singleton}

import backlog.application.api.sharedfile.{SharedFileJson, SharedFileJsonFactory}
import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.UserContext
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.project.{UserRecentProject, UserRecentProjectRepository}
import backlog.domain.model.sharedfile._
import backlog.domain.model.space.{Role, UserId, UserRepository}
import backlog.domain.model.temp.TemporaryAttachmentRepository
import backlog.domain.model.time.Now
import backlog.domain.model.wiki._
import backlog.support.{Contexts, FlagQuery, IOContextProvider, OffsetPagination, Pagination}

import scala.concurrent.Future

/**
 * Singleton with no mutable fields; all behaviour comes from the injected collaborators, so one
 * shared instance serves all requests.
 */
@Singleton
class WikiApplicationService @Inject()(
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    userPrivilegeService: UserPrivilegeService,
    wikiService: WikiService,
    wikiAttachmentService: WikiAttachmentService,
    wikiRepository: WikiRepository,
    userRecentProjectRepository: UserRecentProjectRepository,
    userRecentWikiRepository: UserRecentWikiRepository,
    wikiAttachmentRepository: WikiAttachmentRepository,
    wikiHistoryRepository: WikiHistoryRepository,
    wikiSharedFileLinkRepository: WikiSharedFileLinkRepository,
    tagRepository: TagRepository,
    sharedFileRepository: SharedFileRepository,
    temporaryAttachmentRepository: TemporaryAttachmentRepository,
    userRepository: UserRepository,
    wikiJsonFactory: WikiJsonFactory,
    userRecentWikiJsonFactory: UserRecentWikiJsonFactory,
    wikiHistoryJsonFactory: WikiHistoryJsonFactory,
    wikiAttachmentJsonFactory: WikiAttachmentJsonFactory,
    sharedFileJsonFactory: SharedFileJsonFactory
) {
  // execution context for all futures of this service
  import contexts.appOperations

  /**
   * The wiki is already loaded by the membership check, so no repository read happens here; the
   * read-only context is only needed implicitly by the factory.
   */
  def wikiOfId(wikiId: WikiId)(implicit ctx: UserContext): Future[ProjectResource[WikiJson]] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      wikiJsonFactory.create(wiki)
    }

  /**
   * The project is resolved from a string that may be its id or key; wikis are then selected by
   * both the caller's space and that project.
   */
  def allWikisOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[WikiJson]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.readOnly
      for {
        wikis <- wikiRepository.allWikisOfProject(ctx.space.id, project.id)
        json  <- wikiJsonFactory.create(wikis)
      } yield json
    }

  /**
   * Checks only that the caller has a role, not project membership, so the result is not wrapped
   * in ProjectResource; the user whose history is listed comes from the argument, not from ctx.
   */
  def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(
      implicit ctx: UserContext): Future[List[UserRecentWikiJson]] =
    userPrivilegeService.hasRole() {
      implicit val io = ioContextProvider.readOnly
      for {
        wikis <- userRecentWikiRepository.recentlyViewedWikis(userId, pagination)
        json  <- userRecentWikiJsonFactory.create(wikis)
      } yield json
    }

  def count(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[Int]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.readOnly
      // Arguments go project id first, then space id, the reverse of the order allWikisOfProject
      // uses.
      wikiRepository.count(project.id, ctx.space.id)
    }

  def allHistoriesOfWiki(wikiId: WikiId, pagination: Pagination)(
      implicit ctx: UserContext): Future[ProjectResource[List[WikiHistoryJson]]] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      for {
        // Pages with Pagination, while recentlyViewedWikis uses OffsetPagination.
        histories <- wikiHistoryRepository.allHistoryOfWiki(wiki.id, pagination)
        json <- wikiHistoryJsonFactory.create(histories)
      } yield json
    }

  def allTagOfProject(projectIdOrKey: String)(implicit ctx: UserContext): Future[ProjectResource[List[Tag]]] =
    userPrivilegeService.isMemberOfProjectIdOrKey(projectIdOrKey) { project =>
      implicit val io = ioContextProvider.readOnly
      tagRepository.allTagsOfProject(project.id)
    }

  def attachmentsOfId(wikiId: WikiId, attachmentId: WikiAttachmentId)(
      implicit ctx: UserContext): Future[ProjectResource[WikiAttachmentJson]] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      for {
        // The lookup is keyed by the requested wiki id together with the attachment id.
        attachment <- wikiAttachmentRepository.attachmentOfId(wikiId, attachmentId)
        json       <- wikiAttachmentJsonFactory.create(attachment)
      } yield json
    }

  def allAttachmentsOfWiki(wikiId: WikiId)(implicit ctx: UserContext): Future[ProjectResource[List[WikiAttachmentJson]]] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      for {
        attachments <- wikiAttachmentRepository.allAttachmentOfWiki(wiki.id)
        json        <- wikiAttachmentJsonFactory.create(attachments)
      } yield json
    }

  def downloadAttachment(wikiId: WikiId, attachmentId: WikiAttachmentId)(
      implicit ctx: UserContext): Future[ProjectResource[(WikiAttachment, Array[Byte])]] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      for {
        // Metadata is read first and the content is fetched by the attachment's own id, so a
        // failed lookup fails the future before any content is read.
        attachment <- wikiAttachmentRepository.attachmentOfId(wiki.id, attachmentId)
        content    <- wikiAttachmentRepository.contentOfId(attachment.id)
      } yield (attachment, content)
    }

  def addRecentlyViewedWiki(wikiId: WikiId)(implicit ctx: UserContext): Future[_] =
    userPrivilegeService.isMemberOfWiki(wikiId) { (project, wiki) =>
      // Both writes are remove-then-add inside one transaction, so each recent entry is replaced
      // by a freshly created record rather than duplicated.
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          _ <- userRecentProjectRepository.remove(ctx.user.id, wiki.projectId)
          _ <- userRecentProjectRepository.add(UserRecentProject.create(ctx.user.id, wiki.projectId, Some(ctx.user.id)))

          _ <- userRecentWikiRepository.remove(ctx.user.id, wiki.projectId, wiki.id)
          _ <- userRecentWikiRepository.add(UserRecentWiki.create(ctx.user.id, wiki.projectId, wiki.id, Some(ctx.user.id)))
        } yield ()
      }
    }

  def addWiki(command: AddWikiCommand)(implicit ctx: UserContext): Future[ProjectResource[WikiJson]] =
    // Creating requires the Admin or Developer role; Option turns a null content into None.
    userPrivilegeService.isMemberOfProjectId(command.projectId, Seq(Role.Admin, Role.Developer)) { project =>
      ioContextProvider.futureLocalTx { implicit io =>
        val createdUserId = Some(ctx.user.id)
        val wiki          = Wiki.create(ctx.user.spaceId, command.projectId, command.name, Option(command.content), createdUserId)
        for {
          wiki <- wikiService.addWiki(wiki, command.mailNotify)
          json <- wikiJsonFactory.create(wiki)
        } yield json
      }
    }

  def importWiki(command: ImportWikiPageCommand)(implicit ctx: UserContext): Future[ProjectResource[WikiJson]] =
    // Import is restricted to Admin and keeps the given timestamps and authors instead of stamping
    // the caller and the current time.
    userPrivilegeService.isMemberOfProjectId(command.projectId, Seq(Role.Admin)) { project =>
      ioContextProvider.futureLocalTx { implicit io =>
        // Now is read separately for each default, so two missing timestamps can differ slightly.
        val createdTime = command.created.getOrElse(Now.zonedDateTime)
        val updatedTime = command.updated.getOrElse(Now.zonedDateTime)

        for {
          // Example: no createdUserId gives the caller's id; an id whose lookup fails (any
          // non-fatal error is recovered) also gives the caller's id; an id that resolves gives
          // that user's id.
          createdUserId <- command.createdUserId
            .map { id =>
              userRepository.userOfId(id, ctx.space.id, FlagQuery.Both).recover { case e => ctx.user }
            }
            .getOrElse(Future.successful(ctx.user))
            .map(user => Some(user.id))
          updatedUserId <- command.updatedUserId
            .map { id =>
              userRepository.userOfId(id, ctx.space.id, FlagQuery.Both).recover { case e => ctx.user }
            }
            .getOrElse(Future.successful(ctx.user))
            .map(user => Some(user.id))
          // Wrapped in Future.successful only so the pure construction fits the for-comprehension.
          newWiki <- Future.successful(
            Wiki.create(ctx.user.spaceId,
                        command.projectId,
                        command.name,
                        Option(command.content),
                        createdUserId,
                        createdTime,
                        updatedUserId,
                        updatedTime))
          // Mail notification is always off for imported pages.
          wiki <- wikiService.addWiki(newWiki, false)
          json <- wikiJsonFactory.create(wiki)
        } yield json
      }
    }

  def updateWiki(wikiId: WikiId, command: UpdateWikiCommand)(
      implicit ctx: UserContext): Future[ProjectResource[WikiJson]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, oldWiki) =>
      ioContextProvider.futureLocalTx { implicit io =>
        val updatedUserId = Some(ctx.user.id)

        // Example: name None and content None fails with IllegalArgumentException before any
        // write; a name alone is enough to update.
        if (command.name.isEmpty && command.content.isEmpty) {
          Future.failed(new IllegalArgumentException("error.required: either name or content"))
        } else {
          // The old wiki is passed along with the modified one so the domain service can work with
          // both versions.
          val modifiedWiki = oldWiki.update(command.name, command.content, updatedUserId)
          for {
            wiki <- wikiService.updateWiki(modifiedWiki, oldWiki, command.mailNotify)
            json <- wikiJsonFactory.create(wiki)
          } yield json
        }
      }
    }

  def deleteWiki(wikiId: WikiId, command: DeleteWikiCommand)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, oldWiki) =>
      ioContextProvider.futureLocalTx { implicit io =>
        // The returned future's value becomes the ProjectResource payload (Unit).
        wikiService.deleteWiki(oldWiki, command.mailNotify)
      }
    }

  def addWikiAttachment(wikiId: WikiId, command: AddWikiAttachmentCommand)(
      implicit ctx: UserContext): Future[ProjectResource[List[WikiAttachmentJson]]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, wiki) =>
      // The licence flag is checked before any transaction is opened; without it the call fails
      // with UnauthorizedOperationException.
      if (ctx.licence.wikiAttachment) {
        ioContextProvider.futureLocalTx { implicit io =>
          // Deduplicated so the diff below compares each id once. Example: ids 1,2,2 become 1,2;
          // if only temp 1 belongs to the caller, diff is 2 and the call fails naming 2.
          val ids = command.attachmentId.distinct
          for {
            // Temporary attachments are fetched only for the calling user, so ids uploaded by
            // someone else count as missing.
            temps <- temporaryAttachmentRepository.attachmentOfIdsAndUserId(ids, ctx.user.id)
            diff = ids.diff(temps.map(_.id))
            attachments <- if (diff.nonEmpty)
              Future.failed(
                new IllegalArgumentException(s"No such TemporaryAttachment. (attachmentId:${diff.mkString(", ")})"))
            else wikiAttachmentService.add(temps, wiki, ctx.licence)
            json <- wikiAttachmentJsonFactory.create(attachments)
          } yield json
        }
      } else Future.failed(new UnauthorizedOperationException("err.wiki.attachment.operation"))
    }

  def deleteWikiAttachment(wikiId: WikiId, attachmentId: WikiAttachmentId)(
      implicit ctx: UserContext): Future[ProjectResource[Unit]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, wiki) =>
      ioContextProvider.futureLocalTx { implicit io =>
        for {
          // The attachment is looked up under this wiki first, so the delete service receives an
          // existing attachment of this wiki.
          wikiAttachment <- wikiAttachmentRepository.attachmentOfId(wiki.id, attachmentId)
          _              <- wikiAttachmentService.delete(List(wikiAttachment), wiki, ctx.licence)
        } yield ()
      }
    }

  def allSharedFilesOfWiki(wikiId: WikiId)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileJson]]] =
    // Unlike the other reads, listing shared files requires Admin or Developer.
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, wiki) =>
      implicit val io = ioContextProvider.readOnly
      for {
        sharedFiles <- sharedFileRepository.allFilesOfWiki(wiki.id)
        json        <- sharedFileJsonFactory.create(sharedFiles)
      } yield json
    }

  def linkSharedFile(wikiId: WikiId, command: LinkSharedFileCommand)(
      implicit ctx: UserContext): Future[ProjectResource[List[SharedFileJson]]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, wiki) =>
      ioContextProvider.futureLocalTx { implicit io =>
        // Each distinct id starts its own lookup-link-render chain as map creates it;
        // Future.sequence keeps the results in id order and fails as a whole if any chain fails.
        Future.sequence(command.fileId.distinct.map { sharedFileId =>
          for {
            // The file is looked up within the wiki's project.
            sharedFile <- sharedFileRepository.fileOfId(wiki.projectId, sharedFileId)
            link       <- wikiSharedFileLinkRepository.add(wiki.linkSharedFile(sharedFile.id, ctx.user.id))
            json       <- sharedFileJsonFactory.create(sharedFile)
          } yield json
        })
      }
    }

  def unlinkSharedFile(wikiId: WikiId, sharedFileId: SharedFileId)(
      implicit ctx: UserContext): Future[ProjectResource[SharedFileJson]] =
    userPrivilegeService.isMemberOfWiki(wikiId, Seq(Role.Admin, Role.Developer)) { (project, wiki) =>
      // Uses ioContextProvider.get instead of a local transaction even though it writes.
      implicit val io = ioContextProvider.get
      for {
        // The file is fetched through its link to this wiki before the link is removed, and that
        // fetched file is what gets rendered afterwards.
        sharedFile <- sharedFileRepository.fileOfWiki(wiki.id, sharedFileId)
        _          <- wikiSharedFileLinkRepository.remove(wiki.id, sharedFile.id)
        json       <- sharedFileJsonFactory.create(sharedFile)
      } yield json
    }

}
