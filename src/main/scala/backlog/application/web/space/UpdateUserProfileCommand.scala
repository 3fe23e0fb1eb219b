/*
 * Immutable data for a profile update: account settings, personal details and an optional uploaded
 * or default icon.
 */
package backlog.application.web.space

import java.io.File

case class UpdateUserProfileCommand(
  synchronize: Boolean,
  originalIcon: Boolean,
  iconFile: Option[IconFile],
  defaultIconName: Option[String],
  mailAddress: String,
  useCollapseComment: Boolean,
  useShortcutKey: Boolean,
  name: String,
  sex: Option[Boolean],
  location: Option[String],
  biography: Option[String],
  profileUrls: List[String]
)

/**
 * Pairs an uploaded icon's filename and byte size with its File.
 */
case class IconFile(
  filename: String,
  size: Long,
  file: File
)
