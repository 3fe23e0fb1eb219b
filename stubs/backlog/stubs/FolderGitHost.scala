package backlog.stubs

// Stand-in for the outside Git hosting server: the repositories of a project are the folders
// <git.folder>/<PROJECT_KEY>/<name>.git. The folders are only listed; no git command runs.

import java.nio.file.{ Files, Paths }
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.GitHost

import scala.collection.JavaConverters._

@Singleton
class FolderGitHost @Inject() (configuration: BacklogConfiguration) extends GitHost {

  override def repositoryNames(projectKey: String): List[String] = {
    val folder = Paths.get(configuration.source.getString("git.folder", "target/git"), projectKey)
    if (!Files.isDirectory(folder)) Nil
    else {
      val entries = Files.list(folder)
      try entries.iterator.asScala.filter(Files.isDirectory(_)).map(_.getFileName.toString).filter(_.endsWith(".git")).map(_.stripSuffix(".git"))
        .toList.sorted
      finally entries.close()
    }
  }
}
