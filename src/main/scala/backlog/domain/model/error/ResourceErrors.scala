/*
 * Runtime exceptions for refused operations: a resource or storage limit was reached, a
 * custom-field licence is missing, or an update changes nothing.
 */
package backlog.domain.model.error

class ResourceOverflowException(message: String) extends RuntimeException(message)

class NoCustomFieldLicenceException(message: String) extends RuntimeException(message)

/** The issue changes nothing. */
class NoUpdateException(message: String = "") extends RuntimeException(message)

class StorageLimitException(message: String = "") extends RuntimeException(message)
