/*
 * Builds an issue's attachment-limit view by looking up its attachment count, then the space's
 * storage usage, and comparing both with the current user's licence. The two lookups run in
 * sequence: the second starts only after the first future succeeds, and a failed lookup fails the
 * result.
 */
package backlog.application.web.issue

import javax.inject.Inject

import backlog.domain.model.UserContext
import backlog.domain.model.issue.{ AttachmentRepository, IssueId }
import backlog.domain.model.space.DiskUsageRepository
import backlog.support.IOContext

import scala.concurrent.{ExecutionContext, Future}

case class AttachmentLimitDto(
    issueId: IssueId,
    limitReached: Boolean,
    attachmentsCount: Int,
    maxAttachmentsCount: Int,
    spaceStorageUsage: Long,
    maxSpaceStorageUsage: Long
)

class AttachmentLimitDtoFactory @Inject() (
    attachmentRepository: AttachmentRepository,
    diskUsageRepository: DiskUsageRepository
) {

  def create(issueId: IssueId)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[AttachmentLimitDto] = {
    for {
      attachmentsCount <- attachmentRepository.countAttachmentOfIssue(issueId)
      spaceStorageUsage <- diskUsageRepository.spaceUsage(ctx.space.id)
    } yield {
      val licence = ctx.licence
      // True if the licence rejects adding one more byte of usage or rejects the current
      // attachment count.
      val limitReached =
        !licence.checkAddDiskUsageOf(spaceStorageUsage, 1L) ||
          !licence.checkAttachmentNumLimit(attachmentsCount)
      AttachmentLimitDto(
        issueId,
        limitReached,
        attachmentsCount,
        licence.attachmentNumLimit,
        spaceStorageUsage,
        licence.storageLimit
      )
    }
  }
}
