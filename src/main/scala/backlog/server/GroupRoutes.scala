/*
 * Maps the group API and the group settings pages onto two services. The API lists, fetches, adds,
 * updates and deletes groups. The pages view, reorder, add and edit groups, remove one member, and
 * delete. Group and user ids come from numeric path captures or repeated fields parsed with toInt.
 */
package backlog.server

import javax.inject.{ Inject, Singleton }

import backlog.application.api.group.{ AddGroupCommand, GroupApplicationService, UpdateGroupCommand, UpdateGroupDisplayOrderCommand }
import backlog.application.web.space.{ GroupApplicationService => GroupPages, UpdateGroupCommand => UpdateGroupForm }
import backlog.domain.model.group.GroupId
import backlog.domain.model.space.UserId
import backlog.support.{ OffsetPagination, Order }

/**
 * The routes of the space's groups: the API and the group settings pages.
 */
@Singleton
class GroupRoutes @Inject() (groupApplicationService: GroupApplicationService, groupPages: GroupPages) {
  import Route._

  /**
   * Every value of the field goes through toInt, so a value that is not a number throws
   * NumberFormatException.
   */
  private def users(request: Request, name: String) = request.params(name).map(id => UserId(id.toInt))

  /**
   * The group id is always the first path capture.
   */
  private def groupId(request: Request) = GroupId(request.path.head.toInt)

  val all: List[Route] = List(
    api("GET", "/groups") { (request, ctx) =>
      // Order gets false only when "order" is exactly "desc"; when absent or anything else it gets
      // true. Count defaults to 20, and 100 is passed as the last OffsetPagination argument.
      groupApplicationService.allGroups(new OffsetPagination(request.int("offset"),
        Order(!request.param("order").contains("desc")), request.int("count").getOrElse(20), 100))(ctx)
    },
    api("GET", "/groups/(\\d+)") { (request, ctx) => groupApplicationService.groupOfId(groupId(request))(ctx) },
    api("POST", "/groups") { (request, ctx) =>
      groupApplicationService.addGroup(AddGroupCommand(request.required("name"), users(request, "members")))(ctx)
    },
    api("PATCH", "/groups/(\\d+)") { (request, ctx) =>
      // Members are passed on only when the "members" field was sent. Absent gives None and leaves
      // membership as it was; a field sent with no ids gives Some(Nil).
      groupApplicationService.updateGroup(groupId(request),
        UpdateGroupCommand(request.param("name"), Some(users(request, "members")).filter(_ => request.fields.contains("members"))))(ctx)
    },
    api("DELETE", "/groups/(\\d+)") { (request, ctx) => groupApplicationService.deleteGroup(groupId(request))(ctx) },
    page("GET", "/groups") { (_, ctx) => groupPages.allGroups()(ctx) },
    page("POST", "/groups/order") { (request, ctx) =>
      // The new order follows the sequence of the groupId values as sent.
      groupPages.updateGroupDisplayOrder(UpdateGroupDisplayOrderCommand(request.params("groupId").map(id => GroupId(id.toInt))))(ctx)
    },
    page("GET", "/groups/(\\d+)/edit") { (request, ctx) => groupPages.viewEditGroup(groupId(request))(ctx) },
    page("POST", "/groups") { (request, ctx) =>
      groupPages.addGroup(AddGroupCommand(request.required("name"), users(request, "members")))(ctx)
    },
    page("POST", "/groups/(\\d+)") { (request, ctx) =>
      // Unlike the API update, the page form requires a name and only adds members, taken from
      // "addingMembers".
      groupPages.updateGroup(groupId(request), UpdateGroupForm(request.required("name"), users(request, "addingMembers")))(ctx)
    },
    page("POST", "/groups/(\\d+)/members/(\\d+)/delete") { (request, ctx) =>
      // The member's user id is the second capture.
      groupPages.removeMember(groupId(request), UserId(request.path(1).toInt))(ctx)
    },
    page("POST", "/groups/(\\d+)/delete") { (request, ctx) => groupPages.deleteGroup(groupId(request))(ctx) }
  )
}
