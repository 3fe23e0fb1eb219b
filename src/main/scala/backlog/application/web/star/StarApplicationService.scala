/*
 * Handles stars for the web layer: it lists the stars on a set of URLs, and it adds or deletes a
 * star inside a project. Each method sets an implicit IO context from IOContextProvider, which is
 * read-only for the listing and regular for writes. It then chains repository futures in a
 * for-comprehension, so the first failed step fails the whole result. Adding and deleting run only
 * inside UserPrivilegeService's project-membership check.
 */
package backlog.application.web.star

import javax.inject.{Inject, Singleton}

import backlog.application.api.star.{StarJson, StarJsonFactory}
import backlog.application.{ProjectResource, UserPrivilegeService}
import backlog.domain.model.UserContext
import backlog.domain.model.project.{ProjectId, ProjectRepository, ProjectUserRepository}
import backlog.domain.model.space.UserId
import backlog.domain.model.star.{Star, StarId, StarNotify, StarNotifyRepository, StarRepository}
import backlog.support.{Contexts, FlagQuery, IOContextProvider}

import scala.concurrent.Future

@Singleton
class StarApplicationService @Inject()(contexts: Contexts,
                                       ioContextProvider: IOContextProvider,
                                       userPrivilegeService: UserPrivilegeService,
                                       projectRepository: ProjectRepository,
                                       projectUserRepository: ProjectUserRepository,
                                       starNotifyRepository: StarNotifyRepository,
                                       starRepository: StarRepository,
                                       starJsonFactory: StarJsonFactory) {
  import contexts._

  def allStarOfUrls(urls: List[String])(implicit ctx: UserContext): Future[List[StarJson]] = {
    implicit val io = ioContextProvider.readOnly
    for {
      // Stars are looked up only within the ids of projects related to the current user, so URLs
      // that belong to other projects yield no stars.
      projects <- projectRepository.allRelatedProjects(ctx.user.id, FlagQuery.Both)
      stars    <- starRepository.allStarOfUrls(urls, projects.map(_.id))
      starJson <- starJsonFactory.create(stars)
    } yield {
      starJson
    }
  }

  def add(projectId: ProjectId, url: String, title: String, comment: Option[String], awardId: UserId)(
      implicit ctx: UserContext): Future[ProjectResource[StarJson]] = {
    userPrivilegeService.isMemberOfProjectId(projectId) { project =>
      implicit val io = ioContextProvider.get
      val newStar = Star.addToUrl(url, title, comment, Some(projectId), awardId, ctx.user.id)
      for {
        // the awarded user has to be a member of the project
        _      <- projectUserRepository.isMemberOfProject(projectId, awardId).filter(b => b)
        // If the awarded user is not a member, the filter above fails the future, so this add and
        // the notification never run.
        stored <- starRepository.add(newStar)
        // The notification is built from the stored star returned by the repository, not from
        // newStar.
        notify <- starNotifyRepository.add(StarNotify(stored))
        json   <- starJsonFactory.create(stored)
      } yield json
    }
  }

  def delete(starId: StarId, projectId: ProjectId)(implicit ctx: UserContext): Future[Unit] = {
    // The membership check yields a ProjectResource, and the map at the end discards it to return
    // Unit.
    userPrivilegeService
      .isMemberOfProjectId(projectId) { project =>
        implicit val io = ioContextProvider.get
        for {
          // The lookup matches both the star id and the current user as presenter, so a user can
          // only reach stars they gave.
          star    <- starRepository.starOfIdAndPresenterId(starId, ctx.user.id)
          removed <- starRepository.remove(star.id)
        } yield {}
      }
      .map(_ => {})
  }

}
