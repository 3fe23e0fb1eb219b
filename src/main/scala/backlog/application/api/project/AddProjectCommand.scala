package backlog.application.api.project

/**
 * Name and key are required; each setting left None takes the project's default.
 */
case class AddProjectCommand(
    name: String,
    key: String,
    chartEnabled: Option[Boolean] = None,
    useResolvedForChart: Option[Boolean] = None,
    subtaskingEnabled: Option[Boolean] = None,
    projectLeaderCanEditProjectLeader: Option[Boolean] = None,
    wikiTreeViewEnable: Option[Boolean] = None,
    textFormattingRule: Option[String] = None
)
