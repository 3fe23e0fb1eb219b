/*
 * Carries login form input; its defaults leave the form empty with auto-login off and the target
 * url set to dashboard.
 */
package backlog.application.web.login

case class LoginForm(
  userId:               String  = "",
  password:             String  = "",
  autoLogin:            Boolean = false,
  url:                  String  = "dashboard",
  clientTimezoneOffset: String  = ""
)
