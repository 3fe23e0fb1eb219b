package backlog.stubs

// Part of the folder stand-ins (incoming mail, billing): what they share, a folder of this machine
// that is looked into at an interval.

import java.nio.file.{ Files, Path }
import java.util.concurrent.{ Executors, TimeUnit }

import scala.collection.JavaConverters._

object FolderPolling {

  /** Every intervalMillis, hands each regular file of the folder, in name order, to take; a missing folder has none. */
  def start(folder: Path, threadName: String, intervalMillis: Long)(take: Path => Unit): Unit = {
    val scheduler = Executors.newSingleThreadScheduledExecutor { r => val t = new Thread(r, threadName); t.setDaemon(true); t }
    scheduler.scheduleWithFixedDelay(() => if (Files.isDirectory(folder)) {
      val list  = Files.list(folder)
      val files = try list.iterator.asScala.filter(Files.isRegularFile(_)).toList.sorted finally list.close()
      files.foreach(take)
    }, 0, intervalMillis, TimeUnit.MILLISECONDS)
  }
}
