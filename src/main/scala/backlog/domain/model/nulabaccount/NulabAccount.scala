package backlog.domain.model.nulabaccount

import backlog.domain.model.space.{ SpaceId, UserId }

/**
 * A user's link to an external account; a synchronized link supplies the user's name and mail.
 */
case class NulabAccount(spaceId: SpaceId, userId: UserId, nulabId: String, synchronize: Boolean)
