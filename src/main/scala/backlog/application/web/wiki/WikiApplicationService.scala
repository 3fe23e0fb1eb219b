/*
 * Declares a class that receives Contexts, IOContextProvider and UserPrivilegeService through
 * constructor injection.
 */
package backlog
package application
package web
package wiki

import backlog.support.{Contexts, IOContextProvider}
import javax.inject.{Inject, Singleton}

/**
 * The injector creates one instance and shares it with every dependent.
 */
@Singleton
class WikiApplicationService @Inject()(
  contexts: Contexts,
  ioContextProvider: IOContextProvider,
  userPrivilegeService: UserPrivilegeService
)
