/*
 * Holds a name and value pair for one select-list option.
 */
package backlog.application.web.common

case class SelectItem(name: String, value: String)
