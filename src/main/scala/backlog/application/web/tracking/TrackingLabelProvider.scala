/*
 * Turns a numeric licence type into a localized plan label for tracking.
 */
package backlog.application.web.tracking

import backlog.domain.model.BacklogMessages
import backlog.domain.model.licence.LicenceTypeId

object TrackingLabelProvider {

  /** The plan label of a licence type, in the groups of SpaceSuperProperty.getLicenceLabel. */
  def getLicenceTypeLabel(licenceTypeId: Int)(implicit messages: BacklogMessages): String = {
    val id = LicenceTypeId(licenceTypeId)
    // The lists are checked in the order free, basic, premium, max, so an id found in several
    // lists takes the first match; an id in none gets the other label.
    if (LicenceTypeId.FREE_LICENCE_LIST.contains(id)) messages("lbl.plan.free")
    else if (LicenceTypeId.BASIC_LICENCE_LIST.contains(id)) messages("lbl.plan.basic")
    else if (LicenceTypeId.PREMIUM_LICENCE_LIST.contains(id)) messages("lbl.plan.premium")
    else if (LicenceTypeId.MAX_LICENCE_LIST.contains(id)) messages("lbl.plan.max")
    else messages("lbl.plan.other")
  }
}
