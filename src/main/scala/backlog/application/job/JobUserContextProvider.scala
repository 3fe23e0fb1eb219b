/*
 * Supplies the UserContext for jobs through a single get method.
 */
package backlog.application.job

import backlog.domain.model.UserContext

trait JobUserContextProvider {

  def get(): UserContext

}
