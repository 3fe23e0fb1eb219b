/*
 * Bundles everything submitted to update a space user: name, mail address, role, icon choice, mail
 * and display preferences, optional language and timezone, and the projects and groups the user
 * should belong to.
 */
package backlog
package application.web.space

import cats.implicits._
import domain.model.group.GroupId
import domain.model.project.ProjectId
import domain.model.space._

/**
 * UpdateUserCommandValidator checks only name and mailAddress; every other field passes without
 * checks there.
 */
case class UpdateUserCommand(
    name: String,
    mailAddress: String,
    role: Role,
    originalIcon: Boolean,
    iconFile: Option[IconFile],
    defaultIconName: Option[String],
    mail: Boolean,
    myReport: Boolean,
    excludeMailTypeInSubject: Boolean,
    announcement: Boolean,
    useShortcutKey: Boolean,
    language: Option[Language],
    timezone: Option[Timezone],
    forceUtf8: Boolean,
    joinedProjectIds: List[ProjectId],
    joinedGroupIds: List[GroupId])
