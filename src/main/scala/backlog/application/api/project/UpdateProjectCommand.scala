/*
 * Holds a partial project update in which every field is optional.
 */
package backlog.application.api.project

/**
 * Each field defaults to None, so a caller sets only the values it changes.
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
