package backlog.support

sealed abstract class Order {
  def toBoolean: Boolean = this == Order.Ascending
}

object Order {
  case object Ascending  extends Order
  case object Descending extends Order

  def apply(ascending: Boolean): Order = if (ascending) Ascending else Descending
}

/**
 * A page of rows by id: ids within (minId, maxId), in the order, at most count.
 */
trait Pagination {
  def maxId: Option[Long]
  def minId: Option[Long]
  def order: Order
  def count: Int

  /** The page of rows, whose ids id gives. */
  def page[A](rows: List[A])(id: A => Long): List[A] = {
    val inRange = rows.filter(r => maxId.forall(id(r) < _) && minId.forall(id(r) > _)).sortBy(id)
    (if (order == Order.Ascending) inRange else inRange.reverse).take(count)
  }
}

case class PaginationQuery(maxId: Option[Long] = None, minId: Option[Long] = None, order: Order = Order.Descending, limit: Int = 20)
    extends Pagination {
  def count: Int = limit
}

/**
 * A page by position: count rows from offset (0 when None), at most maxCount.
 */
class OffsetPagination(val offset: Option[Int], val order: Order, val count: Int, val maxCount: Int) {
  def page[A](rows: List[A]): List[A] =
    (if (order == Order.Ascending) rows else rows.reverse).slice(offset.getOrElse(0), offset.getOrElse(0) + count.min(maxCount))
}

trait DisplayOrderLike[A <: DisplayOrderLike[A]] {
  def displayOrder: Option[Int]
  def updateDisplayOrder(order: Int): A
}

object DisplayOrderLike {
  /** Each element's position in the list becomes its display order. */
  def reorder[A <: DisplayOrderLike[A]](xs: List[A]): List[A] = xs.zipWithIndex.map { case (x, i) => x.updateDisplayOrder(i) }
}
