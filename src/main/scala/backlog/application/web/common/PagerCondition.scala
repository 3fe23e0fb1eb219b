/*
 * Derives pager values from a row count, offset and page size: zero-based page indexes, the last
 * shown row clamped to the count, a window of at most nine page links centred on the current page,
 * and one-based offsets for display.
 */
package backlog.application.web.common

case class PagerCondition(count: Int, offset: Int, limit: Int) {
  val displayPageMax = 9
  /**
   * Zero-based; e.g. count 25, limit 10 gives ceil(2.5) - 1 = 2, and count 0 gives -1.
   */
  val lastPageIndex = Math.ceil(count.toDouble / limit.toDouble).toInt - 1
  /**
   * limit must be nonzero, or this throws.
   */
  val pageIndex = offset / limit
  /**
   * With offset 20, limit 10 and count 25, 29 is not below 25, so this gives 24.
   */
  val lastOffset = if (offset + limit - 1 < count) {
    offset + limit - 1
  } else count - 1
  val displayPageIndexBegin =
    if (lastPageIndex < displayPageMax) {
      0
    } else {
      // Centres the window; pageIndex 3 gives 3 - 4 = -1, clamped to 0.
      val x = pageIndex - (displayPageMax / 2)
      if (x < 0) 0 else x
    }
  val displayPageIndexEnd =
    // With lastPageIndex 20 and begin 10, the end is 18, nine links.
    if (lastPageIndex - displayPageIndexBegin < displayPageMax) {
      lastPageIndex
    } else {
      displayPageIndexBegin + displayPageMax - 1
    }
  val displayOffset = offset + 1
  val displayLastOffset = lastOffset + 1
}
