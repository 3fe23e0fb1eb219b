package backlog.application.web.dashboard

import backlog.domain.model.git.GitRepository
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequest

/**
 * Pairs a pull request with its project and Git repository, plus the linked issue's key when one
 * exists.
 */
case class PullRequestDto(pullRequest: PullRequest, project: Project, issueKey: Option[String], gitRepository: GitRepository)
