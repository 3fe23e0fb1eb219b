/*
 * Immutable record of eight Long figures, and case-class equality compares all of them.
 */
package backlog.application.web.tracking

case class SpaceStats(
    totalUsage: Long,
    fileUsage: Long,
    gitUsage: Long,
    subversionUsage: Long,
    numberOfUsers: Long,
    numberOfProjects: Long,
    numberOfIssues: Long,
    numberOfAttributes: Long
)
