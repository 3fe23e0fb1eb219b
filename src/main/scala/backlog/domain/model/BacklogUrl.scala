package backlog.domain.model

import backlog.domain.model.project.Project

object BacklogUrl {
  /** The private calendar feed of a project's milestones. */
  def milestoneCalendarUrl(baseUrl: String, project: Project, privateAddressKey: String): String =
    s"$baseUrl/calendar/$privateAddressKey/milestones/${project.projectKey}.ics"
}
