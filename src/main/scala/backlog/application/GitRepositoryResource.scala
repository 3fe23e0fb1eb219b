/*
 * Pairs a payload of type A with a project and its Git repository, keeping all three together as
 * one value.
 */
package backlog.application

import backlog.domain.model.git.GitRepository
import backlog.domain.model.project.Project

case class GitRepositoryResource[A](project: Project, gitRepository: GitRepository, data: A)
