/*
 * Error statuses for the app plug-in; AppPluginException carries one, and its message is the
 * answer text.
 */
package matrix.mobile.plugin.app

import matrix.mobile.view.core.CallbackStatus

enum class AppPluginError(val errorMsg: String) : CallbackStatus {
  APP_FINISH_CANCEL("User cancels finishing the app."),
  APP_NOT_INSTALLED("App is not installed. %s")
}

/** An error of this plug-in: [exception] when it is one of AppPluginError, else [statusModel]. */
class AppPluginException(
    exception: AppPluginError? = null,
    statusModel: CallbackStatus? = null,
    errorMessage: String
) : Exception(errorMessage) {
  /**
   * Precedence: exception, then statusModel, then UNKNOWN when both are null.
   */
  val statusModel: CallbackStatus = exception ?: statusModel ?: CallbackStatus.UNKNOWN

  fun errorMessage(): String = message.orEmpty()
}
