/*
 * Holds optional start and end dates bounding a star count; either bound may be absent.
 */
package backlog.application.api.star

import java.time.LocalDate

case class CountStarQuery(
  since: Option[LocalDate] = None,
  until: Option[LocalDate] = None
)
