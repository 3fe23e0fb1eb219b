package backlog.support

import java.io.InputStream

/**
 * An image with its file name and byte length, as served for download.
 */
case class ImageResource(name: String, content: InputStream, length: Long)
