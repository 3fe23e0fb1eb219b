/*
 * Holds the parameters of an activity lookup, a list of activity types plus the paging fields that
 * Pagination declares.
 */
package backlog.application.api.activity

import backlog.domain.model.activity.ActivityType
import backlog.support.{Order, Pagination}

/**
 * By default both id bounds are unset, the order is descending and count is 20.
 */
case class ActivityQuery(activityType: List[ActivityType],
                         maxId: Option[Long] = None,
                         minId: Option[Long] = None,
                         order: Order = Order.Descending,
                         count: Int = 20) extends Pagination
