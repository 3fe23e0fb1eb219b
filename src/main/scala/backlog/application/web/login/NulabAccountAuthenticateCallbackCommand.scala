/*
 * Wraps a query string as a map from each parameter name to all of its values.
 */
package backlog.application.web.login

case class NulabAccountAuthenticateCallbackCommand(queryString: Map[String, Seq[String]])
