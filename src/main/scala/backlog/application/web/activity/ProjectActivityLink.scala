/*
 * Turns a project activity JSON record into a typed link for the web activity feed. toLink picks
 * an apply overload by the runtime type of the activity content. That overload builds a relative
 * URL, display text, a title and, for some kinds, an icon from the content, the project and
 * sometimes the space. Issue-style URLs join the project key and the issue number, such as
 * "view/BLG-12". Content kinds that toLink does not match get no link.
 */
package backlog.application.web.activity

import backlog.application.api.activity._
import backlog.domain.model.activity.{ _ }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }

/**
 * Sealed, so every link kind is declared in this file and matches over it can be checked for
 * exhaustiveness.
 */
sealed trait ProjectActivityLink

case class IssueLink(
  url: String,
  key: String,
  title: String
) extends ProjectActivityLink

case class IssueMultiUpdateLink(list: List[IssueMultiUpdateLinkItem]) extends ProjectActivityLink

/**
 * One entry per issue touched by a multi-update; the optional comment is carried through so the
 * view can show it next to the issue.
 */
case class IssueMultiUpdateLinkItem(
  id: IssueId,
  url: String,
  keyId: Int,
  text: String,
  title: String,
  comment: Option[MultiUpdateLinkComment]
)

case class WikiLink(
  url: String,
  text: String,
  title: String
) extends ProjectActivityLink

case class GitRepositoryLink(
  url: String,
  text: String,
  title: String
) extends ProjectActivityLink

case class EditMemberLink(
  url: String,
  text: String,
  title: String,
  icon: String
) extends ProjectActivityLink

case class PullRequestLink(
  url: String,
  text: String,
  title: String
) extends ProjectActivityLink

case class VersionLink(
  url: String,
  text: String,
  title: String,
  icon: String
) extends ProjectActivityLink

case class ProjectGroupLink(
  url: String,
  text: String,
  title: String,
  icon: String
) extends ProjectActivityLink

object ProjectActivityLink {

  def toLink(json: ProjectActivityJson, space: Space): Option[ProjectActivityLink] =
    // Cases are tried top to bottom, so a content value that fits more than one listed type takes
    // the first matching case.
    json.projectActivity.content match {
      case x: ProjectActivityIssueCreatedContent            => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityIssueContent                   => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityIssueDeletedContent            => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityIssueMultiUpdateContent        => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityWikiContent                    => Some(ProjectActivityLink(x))
      case x: ProjectActivityGitRepositoryCreatedContent    => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityGroupedEditMemberContent       => Some(ProjectActivityLink(x, json.project, json.editMembers, space))
      case x: ProjectActivityPullRequestContent             => Some(ProjectActivityLink(x, json.project))
      case x: ProjectActivityVersionContent                 => Some(ProjectActivityLink(x, json.project, space))
      case x: ProjectActivityVersionUpdatedContent          => Some(ProjectActivityLink(x, json.project, space))
      case x: ProjectActivityProjectGroupContent            => Some(ProjectActivityLink(x, json.project, space))
      // Any content kind not listed above yields None rather than failing.
      case _                                                => None
    }

  // Falls back to the space image when the project has no icon
  private def projectIconPath(project: Project, space: Space): String =
    project.icon.getOrElse("SpaceImage.action")

  def apply(content: ProjectActivityIssueCreatedContent, project: Project): IssueLink =
    // With project key "BLG" and keyId 12, both url and key are built from "BLG-12", and url is
    // "view/BLG-12".
    IssueLink(
      url = s"view/${project.projectKey}-${content.keyId}",
      key = s"${project.projectKey}-${content.keyId}",
      title = content.summary
    )

  def apply(content: ProjectActivityIssueContent, project: Project): IssueLink =
    IssueLink(
      url = content.comment match {
        case Some(c) => s"view/${project.projectKey}-${content.keyId}#comment-${c.id}"
        case _       => s"view/${project.projectKey}-${content.keyId}"
      },
      key = s"${project.projectKey}-${content.keyId}",
      title = content.summary
    )

  /**
   * Title is left empty; the URL still points at the issue's view path.
   */
  def apply(content: ProjectActivityIssueDeletedContent, project: Project): IssueLink =
    IssueLink(
      url = s"view/${project.projectKey}-${content.keyId}",
      key = s"${project.projectKey}-${content.keyId}",
      title = ""
    )

  def apply(content: ProjectActivityIssueMultiUpdateContent, project: Project): IssueMultiUpdateLink =
    IssueMultiUpdateLink(
      list = content.link.map { l =>
      IssueMultiUpdateLinkItem(
        id = l.id,
        url = l.comment match {
        case Some(cm) => s"view/${project.projectKey}-${l.keyId}#comment-${cm.id}"
        case None     => s"view/${project.projectKey}-${l.keyId}"
      },
        keyId = l.keyId,
        text = s"${project.projectKey}-${l.keyId}",
        title = l.title,
        comment = l.comment
      )
    }.toList
    )

  def apply(content: ProjectActivityWikiContent): WikiLink =
    WikiLink(
      url = s"alias/wiki/${content.id}",
      text = content.name,
      title = ""
    )

  def apply(content: ProjectActivityGitRepositoryCreatedContent, project: Project): GitRepositoryLink =
    GitRepositoryLink(
      url = s"git/${project.projectKey}/${content.repository.name}",
      text = content.repository.name,
      title = content.repository.name
    )

  def apply(content: ProjectActivityGroupedEditMemberContent, project: Project, editMembers: List[User], space: Space): EditMemberLink =
    // A non-empty groupProjectActivities yields a link to a user; otherwise the link falls back to
    // the project page with the project icon.
    if (content.groupProjectActivities.nonEmpty) {
      // Requires content.users to be non-empty and its first user's id to appear in editMembers;
      // otherwise head or get throws.
      val userSnapshot = content.users.head
      val user         = editMembers.find(m => m.id == userSnapshot.id).get
      EditMemberLink(
        url = s"user/${user.id}",
        text = user.userId,
        title = user.name,
        icon = user.icon.getOrElse("")
      )
    } else {
      EditMemberLink(
        url = s"projects/${project.projectKey}",
        text = project.projectKey,
        title = project.name,
        icon = projectIconPath(project, space)
      )
    }

  def apply(content: ProjectActivityPullRequestContent, project: Project): PullRequestLink =
    PullRequestLink(
      url = content.comment match {
        case Some(cm) => s"git/${project.projectKey}/${content.repository.name}/pullRequests/${content.number}#comment-${cm.id}"
        case _        => s"git/${project.projectKey}/${content.repository.name}/pullRequests/${content.number}"
      },
      text = s"${content.number}",
      title = content.summary
    )

  /**
   * Built only from the project and space, so the link leads to the project page whatever the
   * version content holds.
   */
  def apply(content: ProjectActivityVersionContent, project: Project, space: Space): VersionLink =
    VersionLink(
      url = s"projects/${project.projectKey}",
      text = project.projectKey,
      title = project.name,
      icon = projectIconPath(project, space)
    )

  /**
   * Produces the same project-page link as the version overload above.
   */
  def apply(content: ProjectActivityVersionUpdatedContent, project: Project, space: Space): VersionLink =
    VersionLink(
      url = s"projects/${project.projectKey}",
      text = project.projectKey,
      title = project.name,
      icon = projectIconPath(project, space)
    )

  /**
   * Like the version links, this points at the project page and uses the project icon or the
   * space-image fallback.
   */
  def apply(content: ProjectActivityProjectGroupContent, project: Project, space: Space): ProjectGroupLink =
    ProjectGroupLink(
      url = s"projects/${project.projectKey}",
      text = project.projectKey,
      title = project.name,
      icon = projectIconPath(project, space)
    )
}
