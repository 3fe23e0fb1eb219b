/*
 * Pairs a payload of type A with a single project.
 */
package backlog.application

import backlog.domain.model.project.Project

case class ProjectResource[A](project: Project, data: A)
