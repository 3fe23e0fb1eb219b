package backlog.domain.model

import backlog.domain.model.project.Project

object BacklogUrl {
  /** The private calendar feed of a project's milestones. */
  def milestoneCalendarUrl(baseUrl: String, project: Project, privateAddressKey: String): String =
    s"$baseUrl/calendar/$privateAddressKey/milestones/${project.projectKey}.ics"

  /** The private calendar feed of the user's issues. */
  def calendarUrl(baseUrl: String, userSetting: backlog.domain.model.space.UserSetting): String =
    s"$baseUrl/calendar/${userSetting.privateAddressKey}/issues.ics"
}
