/*
 * Assembles everything needed to show one issue as JSON: the issue, its parent and child issues
 * with per-status counts, the assignees and participants drawn from its comments, the space's
 * groups narrowed to project members, a status-switch template and the viewer's watch.
 * ViewIssueJsonContentsFactory.create runs these lookups as a chain of futures, one after another.
 * It loads the project member list once and hands it to the comment and template factories.
 * CommentStatsDtoFactory reads every comment concurrently, and GroupDtoFactory turns each group
 * into a DTO with a search keyword.
 */
package backlog.application.web.issue

import javax.inject.{ Inject, Singleton }

import backlog.application.api.issue.{ IssueJson, IssueJsonFactory }
import backlog.domain.model.UserContext
import backlog.domain.model.group.GroupId
import backlog.domain.model.issue.{ CommentId, IssueId }
import backlog.domain.model.space.UserId
import backlog.domain.model.group._
import backlog.domain.model.issue._
import backlog.domain.model.notification._
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.domain.model.watch._
import backlog.support.{ IOContext, Keyword, OffsetPagination, Order }

import scala.collection.mutable

import scala.concurrent.{ ExecutionContext, Future }

case class ViewIssueJsonContents(
  project: Project,
  thisIssue: IssueJson,
  parentIssue: Option[IssueJson],
  childIssues: List[IssueJson],
  childIssuesStats: Option[ChildIssuesStatsDto],
  commentIds: CommentStatsDto,
  switchStatusTemplate: SwitchStatusTemplateDto,
  watch: Option[UserWatch]
)

case class ChildIssuesStatsDto(
  open: Int,
  inProgress: Int,
  resolved: Int,
  closed: Int
)

case class GroupDto(
  id: GroupId,
  name: String,
  userIds: List[UserId],
  keyword: String
)

case class CommentStatsDto(
  commentIds: List[CommentId],
  assigners: List[User],
  participants: List[User],
  parties: List[GroupDto]
)

@Singleton
class ViewIssueJsonContentsFactory @Inject() (
    issuePayloadMapper: IssueJsonFactory,
    commentStatsDtoFactory: CommentStatsDtoFactory,
    switchStatusTemplateDtoFactory: SwitchStatusTemplateDtoFactory,
    issueRepository: IssueRepository,
    userRepository: UserRepository,
    userWatchRepository: UserWatchRepository
) {

  /**
   * Passed as the count argument to allChildIssues when the child issue list is loaded.
   */
  val defaultChildIssueCount = 10

  def create(issue: Issue, project: Project, status: List[Status])(implicit ctx: UserContext,
    io: IOContext, ec: ExecutionContext): Future[ViewIssueJsonContents] = {
    // Parent/child data needs both the licence and the project flag; if either is false, the
    // result has parent None, children Nil and stats None.
    val useParentChildIssue = ctx.licence.parentChildIssue && project.useParentChildIssue

    for {
      thisIssue <- issuePayloadMapper.create(issue)
      parentIssue <- if (useParentChildIssue) resolveParentIssue(thisIssue) else Future.successful(None)
      // resolveParentIssue always yields Some, so with the flag on these run against the resolved
      // parent's id. For a child issue that lists its siblings, itself included; for a top-level
      // issue it lists its own children.
      childIssues <- if (useParentChildIssue && parentIssue.isDefined) resolveChildIssues(parentIssue.get.issue.id, status) else Future.successful(Nil)
      childIssuesStats <- if (useParentChildIssue && parentIssue.isDefined) resolveChildIssuesStats(parentIssue.get.issue.id).map(Some(_)) else Future.successful(None)
      // Loaded once and shared by the comment stats and switch-template factories below.
      projectMembers <- userRepository.allUsersOfProject(project.id)
      commentStats <- commentStatsDtoFactory.create(issue, project, projectMembers)
      switchStatusTemplate <- switchStatusTemplateDtoFactory.create(issue, projectMembers)
      watch <- userWatchRepository.optUserWatchOfUserAndIssue(ctx.user.id, issue.id)
    } yield {
      ViewIssueJsonContents(
        project = project,
        thisIssue = thisIssue,
        parentIssue = parentIssue,
        childIssues = childIssues,
        childIssuesStats = childIssuesStats,
        commentIds = commentStats,
        switchStatusTemplate = switchStatusTemplate,
        watch = watch
      )
    }
  }

  // An issue without a parent is treated as the parent itself.
  private def resolveParentIssue(issueJson: IssueJson)(
    implicit io: IOContext, ctx: UserContext, executor: ExecutionContext): Future[Option[IssueJson]] =
    issueJson.issue.parentIssueId match {
      case Some(parentIssueId) =>
        for {
          // The parent is read with the licence attribute, as child issues are, and then converted
          // like the current issue.
          issue <- issueRepository.issueOfId(parentIssueId, ctx.licence.attribute)
          payload <- issuePayloadMapper.create(issue)
        } yield Some(payload)
      case None =>
        Future.successful(Some(issueJson))
    }

  private def resolveChildIssues(parentIssueId: IssueId, statuses: List[Status])(
    implicit io: IOContext, ctx: UserContext, executor: ExecutionContext): Future[List[IssueJson]] = for {
    childIssues <- issueRepository.allChildIssues(parentIssueId, statuses, None, defaultChildIssueCount, ctx.licence.attribute)
    payload <- issuePayloadMapper.create(childIssues)
  } yield payload

  /**
   * Four counts run one after another, one per status. Child issues in any other status are not
   * counted.
   */
  private def resolveChildIssuesStats(parentIssueId: IssueId)(
    implicit io: IOContext, executor: ExecutionContext): Future[ChildIssuesStatsDto] = for {
    open <- issueRepository.countChildIssues(parentIssueId, Status.Open)
    inProgress <- issueRepository.countChildIssues(parentIssueId, Status.InProgress)
    resolved <- issueRepository.countChildIssues(parentIssueId, Status.Resolved)
    closed <- issueRepository.countChildIssues(parentIssueId, Status.Closed)
  } yield ChildIssuesStatsDto(open, inProgress, resolved, closed)

}

@Singleton
private class CommentStatsDtoFactory @Inject() (
    groupDtoFactory: GroupDtoFactory,
    commentRepository: CommentRepository,
    notifiedUserRepository: NotifiedUserRepository,
    groupRepository: GroupRepository
) {

  /**
   * Comment ids come first; Future.sequence then fetches all comments concurrently and keeps their
   * order; groups are resolved last.
   */
  def create(issue: Issue, project: Project, projectMembers: List[User])(implicit ctx: UserContext,
    io: IOContext, ec: ExecutionContext): Future[CommentStatsDto] = for {
    commentIds <- commentRepository.allCommentIdsOfIssue(issue.id)
    list <- Future.sequence(commentIds.map(collectParticipants))
    parties <- resolveParties(project, projectMembers)
  } yield {
    // Assignee names are matched to project members by name, and names with no matching member are
    // dropped. Duplicates stay: two comments reassigning away from the same user list that user
    // twice.
    val assignees:List[User] = list
      .flatMap {
        case (assigneeName, _, _) => assigneeName
      }
      .flatMap(name => projectMembers.find(_.name == name))
    // Ordered set: keeps the first occurrence of each user
    val participants = list.foldLeft(mutable.LinkedHashSet.empty[User]) {
      // Per comment the order is the assignee, then the author, then notified users. If comment 1
      // is by U notifying V and comment 2 is by V, the result is U, V.
      case (set, (assigneeName, commentedUser, notifiedUsers)) =>
        val assignee = assigneeName.flatMap(name => projectMembers.find(_.name == name))
        assignee foreach (set.add)
        commentedUser foreach (set.add)
        notifiedUsers foreach (set.add)
        set
    }
    CommentStatsDto(
      commentIds = commentIds,
      assigners = assignees,
      participants = participants.toList,
      parties = parties
    )
  }

  private def collectParticipants(commentId: CommentId)(implicit io: IOContext, executor: ExecutionContext): Future[(Option[String], Option[User], List[User])] = for {
    comment <- commentRepository.commentOfId(commentId)
    // Takes originalValue of the first assignee changelog entry, i.e. the assignee before the
    // change; None if the comment did not change the assignee.
    assigneeName = comment.changelog
      .find(_.field == Changelog.fieldAssignee)
      .flatMap(_.originalValue)
    notifiedUsers <- notifiedUserRepository.allNotifiedUserOfComment(comment)
  } yield (assigneeName, comment.createdUser, notifiedUsers.map(_.receiver))

  private def resolveParties(project: Project, projectMembers: List[User])(implicit io: IOContext, executor: ExecutionContext): Future[List[GroupDto]] = {
    val projectMemberIds = projectMembers.map(_.id)
    for {
      // Groups are fetched for the whole space in a single paginated call and only then narrowed
      // per group to project members.
      groups <- groupRepository.allGroupsOfSpace(
        project.spaceId,
        new OffsetPagination(None, Order.Ascending, 100, 100)
      )
      payload <- groupDtoFactory.create(groups, projectMemberIds)
    } yield payload
  }

}

@Singleton
private class GroupDtoFactory @Inject() (
    groupMemberRepository: GroupMemberRepository
) {

  def create(group: Group, projectMemberIds: List[UserId])(implicit io: IOContext, executor: ExecutionContext): Future[GroupDto] = for {
    members <- groupMemberRepository.allGroupMembersOfGroup(group.id)
    // intersect keeps the group's member order: members [a, b, c] with project ids [c, a] give [a,
    // c]. A group with no project members is still returned with an empty list.
    memberIds = members.map(_.userId).intersect(projectMemberIds)
    // The keyword is the group name, a space, then Keyword.toMigemoKeyword of the same name.
    keyword = s"${group.name} ${Keyword.toMigemoKeyword(group.name)}"
  } yield GroupDto(group.id, group.name, memberIds, keyword)

  def create(list: List[Group], projectMemberIds: List[UserId])(implicit io: IOContext, ec: ExecutionContext): Future[List[GroupDto]] = {
    // Issues one member lookup per group concurrently; the result list follows the input order.
    Future.sequence(list.map(create(_, projectMemberIds)))
  }

}
