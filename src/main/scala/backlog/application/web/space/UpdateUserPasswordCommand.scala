/*
 * Holds the three password fields submitted to change a user's password.
 */
package backlog
package application.web.space

case class UpdateUserPasswordCommand(currentPassword: String, newPassword: String, confirmPassword: String)
