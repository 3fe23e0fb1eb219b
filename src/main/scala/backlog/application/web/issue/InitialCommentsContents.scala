/*
 * Gathers everything the first render of an issue's comments needs: attachments, comment DTOs,
 * project members, every comment id of the issue, people linked to each comment, and group DTOs.
 * The for-comprehension in create chains these futures one after another. collectParticipants
 * reads each comment's previous assignee, author and notified users. create then matches assignee
 * names against project members and merges everything into an ordered participant list.
 */
package backlog.application.web.issue

import scala.collection.mutable.LinkedHashSet
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import javax.inject.Inject
import javax.inject.Singleton

import backlog.domain.model.UserContext
import backlog.domain.model.group.GroupRepository
import backlog.domain.model.issue.Attachment
import backlog.domain.model.issue.AttachmentRepository
import backlog.domain.model.issue.Changelog
import backlog.domain.model.issue.Comment
import backlog.domain.model.issue.CommentId
import backlog.domain.model.issue.CommentRepository
import backlog.domain.model.issue.Issue
import backlog.domain.model.issue.UserRecentIssueRepository
import backlog.domain.model.notification.NotifiedUserRepository
import backlog.domain.model.project.Project
import backlog.domain.model.space.User
import backlog.domain.model.space.UserRepository
import backlog.support.IOContext
import backlog.support.OffsetPagination
import backlog.support.Order

/**
 * commentIds holds every comment id of the issue, while comments holds DTOs for only the list
 * passed to create.
 */
case class InitialCommentsContents(
  project: Project,
  issue: Issue,
  attachments: List[Attachment],
  commentIds: List[CommentId],
  assignees: List[User],
  participants: List[User],
  groups: List[GroupDto],
  comments: List[CommentDto]
)

@Singleton
class InitialCommentsContentsFactory @Inject() (
    groupDtoFactory: GroupDtoFactory,
    commentDtoFactory: CommentDtoFactory,
    attachmentRepository: AttachmentRepository,
    userRecentIssueRepository: UserRecentIssueRepository,
    userRepository: UserRepository,
    commentRepository: CommentRepository,
    notifiedUserRepository: NotifiedUserRepository,
    groupRepository: GroupRepository) {

  def create(project: Project, issue: Issue, comments: List[Comment])(
    implicit ctx: UserContext,
    io: IOContext,
    ec: ExecutionContext): Future[InitialCommentsContents] = {

    for {
      attachments <- attachmentRepository.allAttachmentOfIssue(issue.id)
      commentDtoList <- commentDtoFactory.create(comments, project)
      projectMemberList <- userRepository.allUsersOfProject(project.id)
      commentIdList <- commentRepository.allCommentIdsOfIssue(issue.id)
      // Makes one collectParticipants lookup per comment id; the results keep the order of
      // commentIdList.
      participantsList <- Future.sequence(commentIdList.map(collectParticipants))
      groups <- resolveGroups(project, projectMemberList)
    } yield {
      // Only names matching a project member's name survive. Repeats are kept, so two comments
      // both reassigning away from the same user list that user twice.
      val assignees = participantsList.flatMap(_._1).flatMap(name => projectMemberList.find(_.name == name))
      // Distinct participants, kept in order of first appearance
      val participants = participantsList.foldLeft(LinkedHashSet.empty[User]) { (set, x) =>
        // For each comment, the set takes the previous assignee, then the author, then the
        // notified users. A user already present keeps their first position.
        x._1.flatMap(name => projectMemberList.find(_.name == name)).foreach(set.add)
        x._2.foreach(set.add)
        x._3.foreach(set.add)
        set
      }
      InitialCommentsContents(project, issue, attachments, commentIdList, assignees, participants.toList, groups, commentDtoList)
    }
  }

  private def collectParticipants(commentId: CommentId)(
    implicit io: IOContext,
    executor: ExecutionContext): Future[(Option[String], Option[User], List[User])] = {
    for {
      comment <- commentRepository.commentOfId(commentId)
      // Uses the first assignee changelog entry. This is None when the comment has no such entry
      // or the entry has no original value.
      assignee = comment.changelog.find(_.field == Changelog.fieldAssignee).flatMap(_.originalValue)
      notifiedUsers <- notifiedUserRepository.allNotifiedUserOfComment(comment)
    } yield (assignee, comment.createdUser, notifiedUsers.map(_.receiver))
  }

  private def resolveGroups(project: Project, projectMembers: List[User])(
    implicit io: IOContext,
    executor: ExecutionContext): Future[List[GroupDto]] = {
    val projectMemberIds = projectMembers.map(_.id)
    for {
      // Makes a single paged request for the space's groups, in ascending order.
      groups <- groupRepository.allGroupsOfSpace(project.spaceId, new OffsetPagination(None, Order.Ascending, 100, 100))
      // Passes the member ids so the DTO factory can relate groups to this project's members.
      dto <- groupDtoFactory.create(groups, projectMemberIds)
    } yield dto
  }

}
