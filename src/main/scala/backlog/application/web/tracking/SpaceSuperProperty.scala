/*
 * Holds a space together with its licence, an optional service type and optional login space keys,
 * and turns the licence type id into a readable plan label.
 */
package backlog.application.web.tracking

import backlog.domain.model.licence.{ Licence, LicenceTypeId }
import backlog.domain.model.space.{ ServiceType, Space }

case class SpaceSuperProperty(space: Space, licence: Licence, serviceType: Option[ServiceType], loginSpaceKeys: Option[Array[String]]) {

  def getLicenceLabel = {
    // The four current plan lists are checked in this order, and the first list that contains the
    // id decides the label, so an id found in two lists gets the earlier label.
    if (LicenceTypeId.FREE_LICENCE_LIST.contains(licence.licenceTypeId)) {
      "Free"
    } else if (LicenceTypeId.BASIC_LICENCE_LIST.contains(licence.licenceTypeId)) {
      "Basic"
    } else if (LicenceTypeId.PREMIUM_LICENCE_LIST.contains(licence.licenceTypeId)) {
      "Premium"
    } else if (LicenceTypeId.MAX_LICENCE_LIST.contains(licence.licenceTypeId)) {
      "Max"
    } else {
      // Old licence type
      licence.licenceTypeId match {
        case LicenceTypeId.MAX_5_LICENCE_TYPE_ID     => "Old Max5"
        case LicenceTypeId.MAX_25_LICENCE_TYPE_ID    => "Old Max25"
        case LicenceTypeId.MAX_50_LICENCE_TYPE_ID    => "Old Max50"
        case LicenceTypeId.PLATINUM_LICENCE_TYPE_ID_2 => "Platinum"
        case LicenceTypeId.PACKAGE_LICENCE_TYPE_ID_2   => "Package"
      }
    }
  }
}
