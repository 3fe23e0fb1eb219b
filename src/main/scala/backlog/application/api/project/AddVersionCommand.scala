/*
 * Version command where only the name is required, and description and dates default to None.
 */
package backlog.application.api.project

import java.time.LocalDate

case class AddVersionCommand(
    name: String,
    description: Option[String] = None,
    startDate: Option[LocalDate] = None,
    releaseDueDate: Option[LocalDate] = None
)
