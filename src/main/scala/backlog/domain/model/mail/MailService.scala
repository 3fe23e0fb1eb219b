package backlog.domain.model.mail

import backlog.domain.model.UserContext
import backlog.domain.model.space.User

/**
 * Sending mail goes through an outside server; see stubs/ for the stand-in.
 */
trait MailService {
  def sendAddUserMail(user: User, password: String)(implicit ctx: UserContext): Unit
}
