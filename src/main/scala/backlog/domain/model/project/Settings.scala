/*
 * Keeps a project's categories, issue types and versions, each in its own Table with a repository,
 * a validator and, for deletion, a service. Repositories give each added row the Table's next id
 * and scope lookups to the project, so an id from another project fails with the given message.
 * Names holds the one name rule the validators share. The services delete a setting and rewrite
 * the issues in IssueRepository that refer to it, putting back each changed issue through
 * Future.traverse; the issue-type service moves issues before deleting, the other two delete
 * first.
 */
package backlog.domain.model.project

import java.time.{ LocalDate, ZonedDateTime }
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.{ UserContext, Validator }
import backlog.domain.model.error.ValidationError
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import backlog.support.{ DisplayOrderLike, IOContext, Table }

import scala.concurrent.{ ExecutionContext, Future }

private[project] object Names {
  val MaxLength = 255

  /**
   * Trimming is used only to spot blank names; the length limit counts the raw string, spaces
   * included. A name gives at most one error.
   */
  def errors(name: String): List[ValidationError] =
    if (name.trim.isEmpty) List(ValidationError("name", "err.required.name"))
    else if (name.length > MaxLength) List(ValidationError("name", "err.stringlength.name", Seq(1, MaxLength)))
    else Nil
}

/**
 * toString gives the bare number, so a message reads "No such category: 7".
 */
case class CategoryId(value: Int) {
  override def toString: String = value.toString
}

case class Category(id: CategoryId, projectId: ProjectId, name: String, displayOrder: Int,
                    createdUserId: Option[UserId], updatedUserId: Option[UserId]) {
  /**
   * Returns a changed copy; save it with CategoryRepository.update.
   */
  def update(name: String, by: UserId): Category = copy(name = name, updatedUserId = Some(by))
}

@Singleton
class CategoryRepository {
  private[model] val categories = new Table[CategoryId, Category](_.id)

  def categoryOfId(projectId: ProjectId, categoryId: CategoryId)(implicit io: IOContext): Future[Category] =
    // Both ids must match, so a category of another project fails just like a missing one.
    categories.one(s"No such category: $categoryId")(c => c.id == categoryId && c.projectId == projectId)

  def allCategoriesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[Category]] =
    Future.successful(categories.filter(_.projectId == projectId))

  /**
   * Any id on the given category is replaced by the Table's next id.
   */
  def add(category: Category)(implicit io: IOContext): Future[Category] = categories.put(category.copy(id = CategoryId(categories.nextId())))

  def update(category: Category)(implicit io: IOContext): Future[Category] = categories.put(category)
}

object CategoryValidator {
  def validate(category: Category)(implicit io: IOContext): Future[Either[List[ValidationError], Category]] =
    // Left carries every name error; Right returns the category untouched.
    Future.successful(Names.errors(category.name) match {
      case Nil    => Right(category)
      case errors => Left(errors)
    })
}

@Singleton
class CategoryService @Inject() (categoryRepository: CategoryRepository, issueRepository: IssueRepository) {

  /** Deletes the category and takes it off the project's issues. */
  def deleteCategory(projectId: ProjectId, categoryId: CategoryId)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      // Loading first makes an unknown or foreign category fail before anything is removed or any
      // issue is changed.
      category <- categoryRepository.categoryOfId(projectId, categoryId)
      _        <- categoryRepository.categories.remove(_.id == category.id)
      // Only issues listing the category are rewritten, and each keeps its other category ids. The
      // scan covers every issue in IssueRepository, not only this project's.
      _ <- Future.traverse(issueRepository.issues.filter(_.categoryIds.contains(categoryId))) { issue =>
        issueRepository.issues.put(issue.copy(categoryIds = issue.categoryIds.filterNot(_ == categoryId)))
      }
    } yield ()
}

case class IssueTypeId(value: Int) {
  override def toString: String = value.toString
}

case class IssueType(id: IssueTypeId, projectId: ProjectId, name: String, color: String, created: ZonedDateTime, updated: ZonedDateTime,
                     createdUserId: Option[UserId] = None, updatedUserId: Option[UserId] = None) {
  /**
   * None keeps the old name or colour, but updated moves to now and the updater is set even when
   * nothing changed.
   */
  def update(name: Option[String], color: Option[String], by: UserId): IssueType =
    copy(name = name.getOrElse(this.name), color = color.getOrElse(this.color), updated = Now.zonedDateTime, updatedUserId = Some(by))
}

@Singleton
class IssueTypeRepository {
  private[model] val issueTypes = new Table[IssueTypeId, IssueType](_.id)

  def issueTypeOfId(projectId: ProjectId, issueTypeId: IssueTypeId)(implicit io: IOContext): Future[IssueType] =
    issueTypes.one(s"No such issue type: $issueTypeId")(t => t.id == issueTypeId && t.projectId == projectId)

  def allIssueTypesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[IssueType]] =
    Future.successful(issueTypes.filter(_.projectId == projectId))

  def add(issueType: IssueType)(implicit io: IOContext): Future[IssueType] = issueTypes.put(issueType.copy(id = IssueTypeId(issueTypes.nextId())))

  def update(issueType: IssueType)(implicit io: IOContext): Future[IssueType] = issueTypes.put(issueType)
}

object IssueTypeValidator extends Validator[IssueType] {
  override def test(a: IssueType)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    // The colour must be "#" followed by exactly six hex digits of either case: "#1A2b3C" passes,
    // while "#123" and "123456" fail. Name and colour errors are reported together.
    Future.successful(Names.errors(a.name) ++ (if (a.color.matches("#[0-9a-fA-F]{6}")) Nil else List(ValidationError("color", "err.invalid.color"))))
}

@Singleton
class IssueTypeService @Inject() (issueTypeRepository: IssueTypeRepository, issueRepository: IssueRepository) {

  /** Moves the issues of the type to another type of its project, then deletes the type. */
  def deleteIssueType(issueType: IssueType, substituteIssueTypeId: IssueTypeId)(
      implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      // Future.filter fails with NoSuchElementException when the substitute is the type being
      // deleted, so in that case nothing is moved or removed. A substitute from another project
      // fails the lookup.
      substitute <- issueTypeRepository.issueTypeOfId(issueType.projectId, substituteIssueTypeId).filter(_.id != issueType.id)
      // Issues are moved before the type is removed, so a failure while moving leaves the type in
      // place.
      _ <- Future.traverse(issueRepository.issues.filter(_.issueTypeId == issueType.id)) { issue =>
        issueRepository.issues.put(issue.copy(issueTypeId = substitute.id))
      }
      _ <- issueTypeRepository.issueTypes.remove(_.id == issueType.id)
    } yield ()
}

case class VersionId(value: Int) {
  override def toString: String = value.toString
}

/** A version or milestone of a project. */
case class Version(id: VersionId, projectId: ProjectId, name: String, description: Option[String], startDate: Option[LocalDate],
                   releaseDueDate: Option[LocalDate], archived: Boolean, displayOrder: Option[Int],
                   createdUserId: Option[UserId], updatedUserId: Option[UserId])
    extends DisplayOrderLike[Version] {

  /**
   * Sets an explicit position, which inOrder sorts on.
   */
  def updateDisplayOrder(order: Int): Version = copy(displayOrder = Some(order))

  /** None leaves a field unchanged, Some(None) clears it. */
  def update(name: Option[String], description: Option[Option[String]], startDate: Option[Option[LocalDate]],
             releaseDueDate: Option[Option[LocalDate]], archived: Option[Boolean], userId: UserId): Version =
    // updatedUserId changes even when every option is None.
    copy(
      name = name.getOrElse(this.name),
      description = description.getOrElse(this.description),
      startDate = startDate.getOrElse(this.startDate),
      releaseDueDate = releaseDueDate.getOrElse(this.releaseDueDate),
      archived = archived.getOrElse(this.archived),
      updatedUserId = Some(userId)
    )

  /**
   * Renames only; every other field keeps its value.
   */
  def update(name: Option[String], updatedUser: UserId): Version = update(name, None, None, None, None, updatedUser)
}

object Version {
  def create(projectId: ProjectId, name: String, description: Option[String], startDate: Option[LocalDate],
             releaseDueDate: Option[LocalDate], createdUser: Option[UserId]): Version =
    // New versions start unarchived and with no display order, so inOrder puts them after the
    // ordered ones. The creator is also recorded as the updater.
    Version(VersionId(0), projectId, name, description, startDate, releaseDueDate, archived = false, None, createdUser, createdUser)
}

@Singleton
class VersionRepository {
  private[model] val versions = new Table[VersionId, Version](_.id)

  def versionOfId(projectId: ProjectId, versionId: VersionId)(implicit io: IOContext): Future[Version] =
    versions.one(s"No such version: $versionId")(v => v.id == versionId && v.projectId == projectId)

  /** The project's versions in display order. */
  private[model] def inOrder(projectId: ProjectId): List[Version] =
    // Versions with no order take Int.MaxValue and come last, and ties break by id. Ids 5, 6 and 7
    // with orders Some(2), None and Some(1) sort as 7, 5, 6.
    versions.filter(_.projectId == projectId).sortBy(v => (v.displayOrder.getOrElse(Int.MaxValue), v.id.value))

  def allVersionsOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[Version]] = Future.successful(inOrder(projectId))

  def add(version: Version)(implicit io: IOContext): Future[Version] = versions.put(version.copy(id = VersionId(versions.nextId())))

  def update(version: Version)(implicit io: IOContext): Future[Version] = versions.put(version)

  /** The unarchived milestones running on startDate: started by then, and not due before reverseBufferDate. */
  def allActiveMilestonesOfProject(projectId: ProjectId, startDate: LocalDate, reverseBufferDate: LocalDate)(
      implicit io: IOContext): Future[List[Version]] =
    Future.successful(inOrder(projectId).filter { v =>
      // A version lacking either date never counts, and both boundaries are inclusive. With
      // startDate on day 10 and reverseBufferDate on day 3, a version starting on day 1 and due on
      // day 5 counts; one due on day 2, or starting on day 11, does not.
      !v.archived && v.startDate.exists(!_.isAfter(startDate)) && v.releaseDueDate.exists(!_.isBefore(reverseBufferDate))
    })
}

object VersionValidator extends Validator[Version] {
  override def test(a: Version)(implicit io: IOContext, ec: ExecutionContext): Future[List[ValidationError]] =
    // The order error arises only when both dates are set and the due date falls strictly before
    // the start; equal dates pass.
    Future.successful(Names.errors(a.name) ++ (for {
      start <- a.startDate
      due   <- a.releaseDueDate
      if due.isBefore(start)
    } yield ValidationError("releaseDueDate", "err.order.releaseDueDate")))
}

@Singleton
class VersionService @Inject() (versionRepository: VersionRepository, issueRepository: IssueRepository) {

  /** Deletes the version and takes it off the project's issues. */
  def deleteVersion(version: Version)(implicit ctx: UserContext, io: IOContext, ec: ExecutionContext): Future[Unit] =
    for {
      // The version is removed first, and its id is then cleared from both versionIds and
      // milestoneIds, since one Version can be referenced in either role.
      _ <- versionRepository.versions.remove(_.id == version.id)
      _ <- Future.traverse(issueRepository.issues.filter(i => i.versionIds.contains(version.id) || i.milestoneIds.contains(version.id))) { i =>
        issueRepository.issues.put(i.copy(versionIds = i.versionIds.filterNot(_ == version.id), milestoneIds = i.milestoneIds.filterNot(_ == version.id)))
      }
    } yield ()
}
