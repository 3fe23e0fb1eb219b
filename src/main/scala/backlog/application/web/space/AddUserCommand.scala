/*
 * Holds the settings for adding a space user; fromUploadUser builds one from an uploaded user
 * record plus an icon, using fixed defaults.
 */
package backlog.application.web.space

import backlog.domain.model.group.GroupId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._

case class AddUserCommand(userId: String, name: String, mailAddress: String, icon: String, role: Role, mail: Boolean, myReport: Boolean, excludeMailTypeInSubject: Boolean,
  announcement: Boolean, disabledCollapseComment: Boolean, useShortcutKey: Boolean, forceUtf8: Boolean,
  language: Option[Language], timezone: Option[Timezone], joinedProjectIds: List[ProjectId], joinedGroupIds: List[GroupId])

object AddUserCommand {
  def fromUploadUser(user: UploadUser, icon: String): AddUserCommand = {
    // Uploaded users get mail, myReport, excludeMailTypeInSubject and announcement turned on, the
    // other flags off, no language or timezone, and no projects or groups.
    AddUserCommand(user.userId, user.name, user.mailAddress, icon, Role(user.roleType), true, true, true,
      true, false, false, false, None, None, List.empty, List.empty)
  }
}
