/*
 * Holds the optional fields for updating a version; the nested Options can tell an absent field
 * from one that is present but empty.
 */
package backlog.application.api.project

import java.time.LocalDate

case class UpdateVersionCommand(
  name: Option[String],
  description: Option[Option[String]],
  startDate: Option[Option[LocalDate]],
  releaseDueDate: Option[Option[LocalDate]],
  archived: Option[Boolean])
