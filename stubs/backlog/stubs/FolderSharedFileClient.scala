/*
 * Resolves each record's path against the project's local folder to answer lookups, while allFiles
 * walks that folder and maps every entry below it to a SharedFile whose parent dir is "/" or
 * "/a/b/".
 */
package backlog.stubs

// Stand-in for the shared-file server: the files of a project are the files under
// <sharedFile.dir>/<PROJECT_KEY>/ on this machine. It has no users of its own.

import java.io.{ FileInputStream, InputStream }
import java.nio.file.{ Files, Path, Paths }
import java.time.ZoneOffset
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileClient, SharedFileId, SharedFileType }
import backlog.domain.model.space.{ Space, User }

import scala.collection.JavaConverters._

@Singleton
class FolderSharedFileClient @Inject() (configuration: BacklogConfiguration) extends SharedFileClient {

  private def folder(project: Project): Path = Paths.get(configuration.source.getString("sharedFile.dir", "target/sharedfiles"), project.projectKey)

  /** path is "/" or a folder path ending with "/", as the records hold it. */
  private def of(project: Project, path: String): Path = folder(project).resolve(path.stripPrefix("/"))

  override def isDirectory(space: Space, project: Project, user: User, path: String): Boolean = Files.isDirectory(of(project, path))

  override def outputFile(space: Space, project: Project, user: User, dir: String, name: String): Option[InputStream] =
    Some(of(project, dir).resolve(name)).filter(Files.isRegularFile(_)).map(f => new FileInputStream(f.toFile))

  override def allFiles(project: Project): Option[List[SharedFile]] =
    Some(folder(project)).filter(Files.isDirectory(_)).map { root =>
      val walk = Files.walk(root)
      try walk.iterator.asScala.filterNot(_ == root).map { f =>
        val parent = root.relativize(f.getParent).toString.replace('\\', '/')
        val dir    = if (parent.isEmpty) "/" else s"/$parent/"
        val file   = Files.isRegularFile(f)
        SharedFile(SharedFileId(0), ProjectId(0), dir, f.getFileName.toString, None, None,
          Files.getLastModifiedTime(f).toInstant.atZone(ZoneOffset.UTC), if (file) Some(Files.size(f)) else None,
          if (file) SharedFileType.File else SharedFileType.Directory)
      }.toList finally walk.close()
    }
}
