/*
 * Reads Intercom settings from the configuration in an implicit BacklogContext and maps a licence
 * type to its tracking label.
 */
package backlog.application.web.intercom

import backlog.application.web.tracking.TrackingLabelProvider
import backlog.domain.model.{ BacklogContext, BacklogMessages }
import backlog.domain.model.licence.LicenceTypeId
import com.typesafe.scalalogging.LazyLogging

trait Intercom extends LazyLogging {

  def isEnableIntercom()(implicit ctx: BacklogContext): Boolean = {
    // A missing key counts as disabled.
    ctx.configuration.source.getBoolean("intercom.enable", false)
  }

  def getIntercomAppId()(implicit ctx: BacklogContext): String = {
    val appId = ctx.configuration.source.getString("intercom.appId", "")
    // An empty appId is an error only while Intercom is enabled; when it is disabled, the empty
    // string is returned as is.
    if (isEnableIntercom() && appId.isEmpty) {
      logger.error("You must set intercom.appId when intercom.enable is true")
      throw new IllegalStateException("intercom.appId is empty while intercom.enable is true")
    }
    appId
  }

  def getPlanType(licenceTypeId: LicenceTypeId)(implicit messages: BacklogMessages): String = {
    TrackingLabelProvider.getLicenceTypeLabel(licenceTypeId.value)
  }
}
