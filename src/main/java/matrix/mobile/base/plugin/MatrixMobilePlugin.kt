/*
 * Base for plug-ins: the host must set pluginActivity before getResourceID is used, then sends
 * each action name and raw argument text to execute, which answers through the given
 * CallbackContext.
 */
package matrix.mobile.base.plugin

import android.app.Activity
import kotlinx.coroutines.MainScope
import matrix.mobile.view.core.CallbackContext

/** The plug-ins' base class. The host that loads a plug-in gives it the activity it runs in. */
abstract class MatrixMobilePlugin {
  lateinit var pluginActivity: Activity
  val matrixMobileScope = MainScope()

  /** The id of the app's resource [name] of [type] ("string", ...), or 0 when there is none. */
  fun getResourceID(name: String, type: String): Int =
      pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)

  abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean
}
