/*
 * Holds the parameters of an activity listing request: the activity types to include, optional
 * maxId/minId bounds, a sort order (descending by default) and a count (20 by default), mixed into
 * Pagination.
 */
package backlog.application.web.activity

import backlog.domain.model.activity.ActivityType
import backlog.support.{Order, Pagination}

case class ActivityQuery(activityType: List[ActivityType],
                         maxId: Option[Long] = None,
                         minId: Option[Long] = None,
                         order: Order = Order.Descending,
                         count: Int = 20)
    extends Pagination
