package backlog.support

import java.util.concurrent.ConcurrentLinkedDeque
import javax.inject.Singleton

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

/**
 * One unit of storage work. Writes through Table register their undo here, which only a local
 * transaction keeps.
 */
trait IOContext {
  private[support] def onWrite(undo: () => Unit): Unit = ()
}

private[support] class LocalTxIOContext extends IOContext {
  private val undos = new ConcurrentLinkedDeque[() => Unit]()
  override private[support] def onWrite(undo: () => Unit): Unit = undos.push(undo)
  def rollback(): Unit = undos.forEach(_())
}

@Singleton
class IOContextProvider {
  private val plain = new IOContext {}
  private val sameThread = ExecutionContext.fromExecutor(new java.util.concurrent.Executor {
    def execute(r: Runnable): Unit = r.run()
  })

  def readOnly(): IOContext = plain

  def get(): IOContext = plain

  /**
   * Runs f in one local transaction: when its future fails, none of its writes is kept.
   */
  def futureLocalTx[A](f: IOContext => Future[A]): Future[A] = {
    val tx = new LocalTxIOContext
    val result = try f(tx) catch { case e: Exception => Future.failed(e) }
    result.transform {
      case s @ Success(_) => s
      case failure @ Failure(_) => tx.rollback(); failure
    }(sameThread)
  }
}
