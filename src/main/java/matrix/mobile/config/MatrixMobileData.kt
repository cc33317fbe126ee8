/*
 * Process-wide list of open plug-in dialogs, held by a singleton.
 */
package matrix.mobile.config

import android.app.Dialog

object MatrixMobileData {
  /** The dialogs that plug-ins hold open. */
  val pluginDialogs: MutableList<Dialog?> = mutableListOf()
}
