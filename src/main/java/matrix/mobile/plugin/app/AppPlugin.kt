/*
 * Serves three actions sent to the plugin: it reports this app's version, closes the app
 * (optionally after a confirmation dialog) and checks whether another package is installed,
 * offering a store link when it is not. execute stores the callback context, action and raw
 * arguments in fields and then dispatches on the action. Every helper, dialog button and error
 * path answers through that stored callback context. Errors are wrapped as AppPluginException
 * values carrying a status and message, which handleException turns into callbackContext.error.
 */
package matrix.mobile.plugin.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.config.MatrixMobileData
import matrix.mobile.utils.closeApplication
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import org.json.JSONObject

class AppPlugin: MatrixMobilePlugin() {
  
  companion object {
    private const val TAG = "AppPlugin"
    object Action {
      const val APP_VERSION = "appVersion"
      const val APP_FINISH = "appFinish"
      const val CHECK_APP_INSTALLED = "checkAppInstalled"
    }
  }

  /**
   * Each execute call overwrites this, so a dialog button pressed later answers whichever call
   * arrived last.
   */
  private var callbackContext: CallbackContext? = null
  private var currentAction: String? = null
  private var rawArgs: String? = null

  /**
   * When popup is true a confirmation dialog is shown; otherwise the app is closed at once, on the
   * UI thread either way.
   */
  private fun appFinish(message: String, popup: Boolean, cancelButton: Boolean?) {
    pluginActivity.runOnUiThread {
      if (popup) {
        finishDialog(message, cancelButton)
      } else {
        closeApplication(pluginActivity)
      }
    }
  }
  
  private fun finishDialog(message: String, cancelButton: Boolean?) {
    pluginActivity.runOnUiThread {
      // Declared before the builder so the button lambdas can reach the instance created below;
      // create runs before any button can be clicked.
      var dialog: AlertDialog? = null
      val builder = MaterialAlertDialogBuilder(pluginActivity)
      builder.setTitle("")
      builder.setMessage(message)
      // Success is reported before closeApplication runs, so the caller gets its answer first.
      builder.setPositiveButton(android.R.string.ok) { _, _ ->
        callbackContext?.success()
        dialog?.dismiss()
        MatrixMobileData.pluginDialogs.remove(dialog)
        closeApplication(pluginActivity)
      }
      // Without this, back or an outside tap could dismiss the dialog without either button
      // answering the callback.
      builder.setCancelable(false)
      // Only an explicit true adds Cancel, though execute turns a missing cancelButton into true.
      if (cancelButton == true) {
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
          MatrixMobileData.pluginDialogs.remove(dialog)
          handleException(
              AppPluginException(
                  exception = AppPluginError.APP_FINISH_CANCEL,
                  errorMessage = AppPluginError.APP_FINISH_CANCEL.errorMsg)
          )
        }
      }
      dialog = builder.create()
      MatrixMobileData.pluginDialogs.add(dialog)
      dialog.show()
    }
  }

  private fun appVersion() {
    try {
      val packageInfo = pluginActivity.packageManager.getPackageInfo(pluginActivity.packageName, 0)
      val versionName = packageInfo.versionName
      // longVersionCode exists from API 28 (P); older devices widen the int versionCode. For
      // example, versionCode 42 is reported as versionCode "42".
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        packageInfo.versionCode.toLong()
      }
      JSONObject().apply {
        put("version", versionName)
        put("versionCode", versionCode.toString())
      }.run {
        callbackContext?.success(this)
      }
    } catch (ex: PackageManager.NameNotFoundException) {
	  handleException(
          AppPluginException(
              statusModel = CallbackStatus.EXCEPTION,
              errorMessage = ex.toString())
          )
    }
  }

  @SuppressLint("ClickableViewAccessibility", "SourceLockedOrientationActivity")
  override fun execute(
      action: String,
	  rawArgs: String,
	  callbackContext: CallbackContext): Boolean {
    this.callbackContext = callbackContext
	this.currentAction = action
	this.rawArgs = rawArgs
	
    when (action) {
      Action.APP_VERSION -> {
        appVersion()
      }
      Action.APP_FINISH -> {
        // Malformed JSON makes Gson throw, which is answered as JSON_PARSING_FAILED. Empty input
        // makes Gson return null, so every default applies: the exit_or_not string resource, a
        // Cancel button and popup false, which means an immediate close.
        runCatching {
          Gson().fromJson(rawArgs, AppManage::class.java)
        }.onSuccess { manage ->
          val message = manage?.message
              ?: pluginActivity.resources.getString(getResourceID("exit_or_not", "string"))
          val cancelButton = manage?.cancelButton ?: true
          appFinish(message, manage?.popup ?: false, cancelButton)
        }.onFailure {
          callbackContext.error(CallbackStatus.JSON_PARSING_FAILED)
        }
      }
      Action.CHECK_APP_INSTALLED-> {
        // Empty or malformed JSON, or JSON without a packageName, is answered as a parsing failure.
        val data = runCatching {
          Gson().fromJson(rawArgs, CheckAppInstalled::class.java)
        }.getOrNull()
        if (data?.packageName == null) {
          callbackContext.error(CallbackStatus.JSON_PARSING_FAILED)
          return true
        }
        // The package counts as installed unless getPackageInfo throws NameNotFoundException.
        val isInstalled = try {
          pluginActivity.packageManager
              .getPackageInfo(data.packageName, PackageManager.GET_ACTIVITIES)
          true
        } catch (ex: PackageManager.NameNotFoundException) {
          false
        }
        // The second lambda receives any Throwable from the block, including the
        // AppPluginException thrown below, and hands it to handleException.
        matrixMobileScope.launchSafety(block = {
          if (!isInstalled && data.gotoStore) {
            // When the activity is finishing, no dialog is shown and the callback gets no answer.
            if (!pluginActivity.isFinishing) {
              // A supplied gotoStoreMessage wins; otherwise the resource format string is filled
              // with appName.
              val message = data.gotoStoreMessage ?: String.format(
                  pluginActivity.resources.getString(getResourceID("go_to_store_message", "string")),
                  data.appName)
              val builder = MaterialAlertDialogBuilder(pluginActivity)
              builder.setTitle("")
              builder.setMessage(message)
              builder.setPositiveButton(android.R.string.ok) { _, _ ->
                // Go to store
                val intent = Intent(Intent.ACTION_VIEW)
                // Parsing the URL and starting the activity happen inside runCatching. An
                // ActivityNotFoundException is reported as EXCEPTION, and any other failure as
                // UNKNOWN.
                val result = runCatching {
                  intent.data = Uri.parse(data.storeURL)
                  pluginActivity.startActivity(intent)
                }
                result.onFailure {
                  handleException(
                      AppPluginException(
                          statusModel = if (it is ActivityNotFoundException) CallbackStatus.EXCEPTION
                          else CallbackStatus.UNKNOWN,
                          errorMessage = it.toString())
                  )
                }
                // Even after the store opens, the call reports APP_NOT_INSTALLED, because the app
                // is still absent at this point.
                result.onSuccess {
                  handleException(
                      AppPluginException(
                          exception = AppPluginError.APP_NOT_INSTALLED,
                          errorMessage = String.format(AppPluginError.APP_NOT_INSTALLED.errorMsg,
                              "User will install the app."))
                  )
                }
              }
              builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                // Cancel
                handleException(
                    AppPluginException(
                        exception = AppPluginError.APP_NOT_INSTALLED,
                        errorMessage = String.format(AppPluginError.APP_NOT_INSTALLED.errorMsg,
                            "User cancels go to store."))
                )
              }
              builder.setCancelable(false)

              // show returns the created dialog, and focus is cleared from its Cancel button.
              builder.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
            }
          } else if (isInstalled) {
            callbackContext.success()
          } else {
            throw AppPluginException(
                exception = AppPluginError.APP_NOT_INSTALLED,
                errorMessage = String.format(AppPluginError.APP_NOT_INSTALLED.errorMsg,
                    "gotoStore option is false."))
          }
        }) {
          handleException(it)
        }
      }
      else -> {
          // An unknown action is answered with NOT_DEFINED_ACTION, and the message names the
          // requested action.
          handleException(
              AppPluginException(
                  statusModel = CallbackStatus.NOT_DEFINED_ACTION,
                  errorMessage = "Request Action: $action")
          )
      }
    }
    // Every action returns true, including unknown ones and before any asynchronous work finishes;
    // results travel only through the callback.
    return true
  }

  /**
   * AppPluginException supplies its own status and message. Any other Throwable is printed and
   * reported as UNKNOWN with its toString text.
   */
  fun handleException(cause: Throwable) {
    if (cause is AppPluginException) {
      callbackContext?.error(cause.statusModel, cause.errorMessage())
    } else {
      cause.printStackTrace()
      callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
    }
  }

  /**
   * This is the Gson target for appFinish arguments; when a key is absent, message and
   * cancelButton stay null and execute substitutes its defaults.
   */
  data class AppManage(
    @SerializedName("popup")
    val popup: Boolean = false,
    @SerializedName("message")
    val message: String?,
    @SerializedName("cancelButton")
    val cancelButton: Boolean?
  )

  /**
   * This is the Gson target for checkAppInstalled. Gson can leave the non-null packageName null
   * when the key is absent, which is why execute checks it, and a missing gotoStore reads as
   * false.
   */
  data class CheckAppInstalled(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("gotoStore")
    val gotoStore: Boolean,
    @SerializedName("storeURL")
    val storeURL: String,
    @SerializedName("appName")
    val appName: String,
    @SerializedName("gotoStoreMessage")
    val gotoStoreMessage: String? // Optional
  )

}
