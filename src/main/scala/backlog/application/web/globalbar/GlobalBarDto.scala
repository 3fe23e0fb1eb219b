package backlog.application.web.globalbar

import javax.inject.Singleton

import backlog.application.api.notification.NotificationJson
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/** A page of the bar's notifications: hasMore when more lie beyond it. */
case class NotificationsDto(hasMore: Boolean, notReadCount: Int, notifications: List[NotificationJson])

/** What the bar polls for: the unread notifications and the unchecked watches. */
case class TimerContents(notReadCount: Int, uncheckedNoticeCount: Int)

case class ProjectDto(id: ProjectId, projectKey: String, name: String, icon: Option[String])

@Singleton
class ProjectDtoFactory {
  def create(list: List[Project])(implicit io: IOContext, ec: ExecutionContext): Future[List[ProjectDto]] =
    Future.successful(list.map(p => ProjectDto(p.id, p.projectKey, p.name, p.icon)))
}
