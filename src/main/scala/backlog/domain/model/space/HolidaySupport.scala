package backlog.domain.model.space

import javax.inject.Singleton

import backlog.support.IOContext

import scala.concurrent.{ ExecutionContext, Future }

/** The holidays the issue form's date pickers mark. No holiday calendar is kept, so the list is empty. */
@Singleton
class HolidaySupport {
  def getHolidayJson(lang: Language)(implicit io: IOContext, ec: ExecutionContext): Future[String] = Future.successful("[]")
}
