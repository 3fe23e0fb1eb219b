/*
 * Carries optional request details that LoginApplicationService.addLoginHistory copies field for
 * field into a LoginHistory record. Every field defaults to None, so callers set only the values
 * the request supplied.
 */
package backlog.application.web.login

case class AddLoginHistoryCommand(locale: Option[String] = None,
                                  localName: Option[String] = None,
                                  localAddr: Option[String] = None,
                                  localPort: Option[Int] = None,
                                  remoteHost: Option[String] = None,
                                  remoteAddr: Option[String] = None,
                                  remotePort: Option[Int] = None,
                                  userAgent: Option[String] = None,
                                  acceptLanguage: Option[String] = None,
                                  acceptEncoding: Option[String] = None,
                                  acceptCharset: Option[String] = None,
                                  clientTimezoneOffset: Option[Long] = None)
