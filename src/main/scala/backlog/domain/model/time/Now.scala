package backlog.domain.model.time

import java.time.{ ZoneOffset, ZonedDateTime }

object Now {
  /** The current time in UTC. */
  def zonedDateTime: ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)
}
