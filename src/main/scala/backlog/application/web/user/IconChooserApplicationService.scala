package backlog.application.web.user

import backlog.domain.model.UserContext
import backlog.support.Contexts
import javax.inject.{Inject, Singleton}

@Singleton
class IconChooserApplicationService @Inject() (contexts: Contexts,
                                               iconChooserContentsFactory: IconChooserContentsFactory) {
  def viewDefaultIcons(offset: Option[Int])(implicit ctx: UserContext) = {
    // The execution context comes from contexts.appOperations rather than the caller, and offset passes
    // through unchanged.
    iconChooserContentsFactory.create(offset)(ctx, contexts.appOperations)
  }
}
