/*
 * Builds response models for project activities by gathering, around each activity, its project,
 * related projects, edited members, notified users, creator and the attachment, wiki attachment
 * and shared file ids the repositories return for it. `create` runs these lookups through the
 * injected repositories as one chain of Futures and packs the results into `ProjectActivityJson`.
 * The list overload starts one such chain per activity and collects them in input order. Most
 * id-based lookups skip the repository entirely when their id list is empty.
 */
package backlog.application.api.activity

import javax.inject.{Inject, Singleton}

import backlog.domain.model.UserContext
import backlog.domain.model.activity.{
  ProjectActivity,
  ProjectActivityIssueContent,
  ProjectActivityIssueCreatedContent,
  ProjectActivityPullRequestContent
}
import backlog.domain.model.issue.{AttachmentId, AttachmentRepository}
import backlog.domain.model.notification.{
  NotifiedUser,
  NotifiedUserRepository,
  NotifiedResourceName
}
import backlog.domain.model.project.{Project, ProjectRepository}
import backlog.domain.model.sharedfile.{SharedFileId, SharedFileRepository}
import backlog.domain.model.space.{User, UserRepository}
import backlog.domain.model.wiki.{WikiAttachmentId, WikiAttachmentRepository}
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

/**
 * `relatedProject` holds just `project` when the activity lists zero or one related project ids.
 */
case class ProjectActivityJson(
    projectActivity: ProjectActivity,
    project: Project,
    relatedProject: List[Project],
    editMembers: List[User],
    notifications: List[NotifiedUser],
    createdUser: Option[User],
    existingAttachmentIds: List[AttachmentId],
    existingWikiAttachmentIds: List[WikiAttachmentId],
    existingSharedFileIds: List[SharedFileId])

@Singleton
class ProjectActivityJsonFactory @Inject()(
    projectRepository: ProjectRepository,
    userRepository: UserRepository,
    notifiedUserRepository: NotifiedUserRepository,
    attachmentRepository: AttachmentRepository,
    wikiAttachmentRepository: WikiAttachmentRepository,
    sharedFileRepository: SharedFileRepository) {

  def create(projectActivity: ProjectActivity)(implicit ctx: UserContext,
                                               io: IOContext,
                                               ec: ExecutionContext): Future[ProjectActivityJson] =
    // Each generator flatMaps on the one before, so lookups run one after another, and a failed
    // Future stops the later lookups and fails the whole result.
    for {
      project <- projectRepository.projectOfId(ctx.space.id, projectActivity.projectId)
      // only look up related projects when more than one is involved
      relatedProject <- if (projectActivity.relatedProjectIds.size > 1) {
        // With zero or one related ids, the list falls back to the project already loaded above,
        // so it is never empty. This lookup is scoped by the current user, while the project
        // lookup is scoped by the space.
        projectRepository.allRelatedProjectsOfIds(ctx.user.id, projectActivity.relatedProjectIds)
      } else Future.successful(List(project))
      editMembers <- resolveEditMembers(projectActivity)
      notifications <- resolveNotifications(projectActivity)
      // With no creator id, the result is `None` without any repository call. An id that
      // `optUserOfId` cannot find may also give `None`.
      createdUser <- projectActivity.createdUserId
        .map(id => userRepository.optUserOfId(id))
        .getOrElse(Future.successful(None))
      existingAttachmentIds <- resolveExistingAttachmentIds(projectActivity)
      existingWikiAttachmentIds <- resolveExistingWikiAttachmentIds(projectActivity)
      existingSharedFileIds <- resolveExistingSharedFileIds(projectActivity)
    } yield
      ProjectActivityJson(projectActivity,
                          project,
                          relatedProject,
                          editMembers,
                          notifications,
                          createdUser,
                          existingAttachmentIds,
                          existingWikiAttachmentIds,
                          existingSharedFileIds)

  /**
   * Looks up the edited member ids within the current space. An empty id list returns at once.
   */
  private def resolveEditMembers(activity: ProjectActivity)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[List[User]] =
    activity.content.editMemberIds match {
      case Nil => Future.successful(Nil)
      case seq => userRepository.allUsersOfId(ctx.space.id, seq)
    }

  private def resolveNotifications(activity: ProjectActivity)(
      implicit io: IOContext,
      ec: ExecutionContext): Future[List[NotifiedUser]] =
    // Only issue-created content and issue or pull-request content carrying a comment get notified
    // users. Created issues are looked up by activity id, and comments by a resource name built
    // from project id, content id and comment id. The created case is matched first, so it wins
    // over any later pattern the same content would also fit.
    activity.content match {
      case _: ProjectActivityIssueCreatedContent =>
        notifiedUserRepository.allNotifiedOfProjectActivity(activity.id)
      // The `isDefined` guard is what makes `comment.get` below succeed.
      case content: ProjectActivityIssueContent if content.comment.isDefined =>
        val resourceName = NotifiedResourceName.resourceNameOfComment(
          activity.projectId,
          content.id,
          content.comment.get.id)
        notifiedUserRepository.allNotifiedOfResourceName(resourceName)
      case content: ProjectActivityPullRequestContent if content.comment.isDefined =>
        val resourceName = NotifiedResourceName.resourceNameOfPullRequestComment(
          activity.projectId,
          content.id,
          content.comment.get.id)
        notifiedUserRepository.allNotifiedOfResourceName(resourceName)
      case _ => Future.successful(Nil)
    }

  private def resolveExistingAttachmentIds(activity: ProjectActivity)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[List[AttachmentId]] =
    // Non-empty ids are handed to the repository, and its returned list is used as is.
    activity.content.attachmentIds match {
      case Nil => Future.successful(Nil)
      case seq => attachmentRepository.attachmentIdsOfIds(seq)
    }

  private def resolveExistingWikiAttachmentIds(activity: ProjectActivity)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[List[WikiAttachmentId]] =
    activity.content.wikiAttachmentIds match {
      case Nil => Future.successful(Nil)
      case seq => wikiAttachmentRepository.attachmentIdsOfIds(seq)
    }

  private def resolveExistingSharedFileIds(activity: ProjectActivity)(
      implicit ctx: UserContext,
      io: IOContext,
      ec: ExecutionContext): Future[List[SharedFileId]] =
    activity.content.sharedFilesIds match {
      case Nil => Future.successful(Nil)
      case seq =>
        // Shared files are fetched as full records within the activity's project and then reduced
        // to their ids.
        sharedFileRepository
          .allFilesOfIds(activity.projectId, seq)
          .map(_.map(_.id))
    }

  /**
   * `list.map` calls `create` for every activity before sequencing, so their chains run
   * concurrently. `Future.sequence` keeps input order, yields an empty list for empty input, and
   * fails if any one chain fails.
   */
  def create(list: List[ProjectActivity])(implicit ctx: UserContext,
                                          io: IOContext,
                                          ec: ExecutionContext): Future[List[ProjectActivityJson]] =
    Future.sequence(list.map(create))
}
