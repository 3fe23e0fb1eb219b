package backlog.support

import java.util.concurrent.atomic.AtomicInteger

import scala.collection.mutable
import scala.concurrent.Future

/**
 * The in-memory rows of one repository, safe to share between threads. Writes made under a
 * local transaction are undone when it fails.
 */
class Table[K, V](keyOf: V => K) {
  private val rows = mutable.LinkedHashMap[K, V]()
  private val sequence = new AtomicInteger()

  def nextId(): Int = sequence.incrementAndGet()

  def all: List[V] = synchronized(rows.values.toList)

  def filter(p: V => Boolean): List[V] = synchronized(rows.values.filter(p).toList)

  def find(p: V => Boolean): Option[V] = synchronized(rows.values.find(p))

  /** The row that satisfies p, or a failed future with NoSuchElementException. */
  def one(what: => String)(p: V => Boolean): Future[V] =
    find(p).fold(Future.failed[V](new NoSuchElementException(what)))(Future.successful)

  def put(row: V)(implicit io: IOContext): Future[V] = synchronized {
    val key = keyOf(row)
    val old = rows.put(key, row)
    io.onWrite(() => restore(key, old))
    Future.successful(row)
  }

  def remove(p: V => Boolean)(implicit io: IOContext): Future[Unit] = synchronized {
    rows.filter { case (_, v) => p(v) }.foreach {
      case (key, old) =>
        rows.remove(key)
        io.onWrite(() => restore(key, Some(old)))
    }
    Future.successful(())
  }

  private def restore(key: K, old: Option[V]): Unit = synchronized {
    old.fold(rows.remove(key))(rows.put(key, _))
  }
}

