/*
 * Bundles optional project settings for an update request, all defaulting to None.
 */
package backlog.application.web.project

/**
 * Thanks to the defaults, callers name only the fields they set, e.g.
 * UpdateProjectCommand(archived = Some(true)).
 */
case class UpdateProjectCommand(
    name: Option[String] = None,
    key: Option[String] = None,
    chartEnabled: Option[Boolean] = None,
    useResolvedForChart: Option[Boolean] = None,
    subtaskingEnabled: Option[Boolean] = None,
    projectLeaderCanEditProjectLeader: Option[Boolean] = None,
    wikiTreeViewEnable: Option[Boolean] = None,
    textFormattingRule: Option[String] = None,
    archived: Option[Boolean] = None
)
