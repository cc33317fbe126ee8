/*
 * Runs AppPlugin on a Robolectric activity and turns every answer into one text line; call,
 * message and press serve AppPluginTest too, and run drives one call from system properties.
 */
package matrix.mobile.plugin.app

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The example: a stand-in for the app that loads the plug-in, run under Robolectric as the Android
 * host. It gives AppPlugin an activity, calls execute with -Daction and -Dargs, prints each answer
 * and what the app then does, and presses the dialog's button given by -Dbutton (OK or Cancel).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * setup() takes the activity through create, start and resume so dialogs can show on it.
   */
  val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  /**
   * pluginActivity is set here, before any execute.
   */
  val plugin = AppPlugin().apply { pluginActivity = activity }
  val answers = mutableListOf<String>()

  /**
   * Answers read "success", "success <json>", "error <status>" or "error <status>: <message>",
   * which the tests compare verbatim.
   */
  private val callbackContext = object : CallbackContext {
    override fun success() = answer("success")
    override fun success(message: JSONObject) = answer("success $message")
    override fun error(status: CallbackStatus) = answer("error $status")
    override fun error(status: CallbackStatus, message: String) = answer("error $status: $message")
  }

  private fun answer(text: String) {
    answers += text
    println("answer: $text")
  }

  /** Calls the action, lets the main thread run, and returns the dialog it opened, if any. */
  fun call(action: String, rawArgs: String): AlertDialog? {
    // Comparing with the latest dialog from before the call keeps an older, still-open dialog from
    // being returned.
    val before = ShadowDialog.getLatestDialog()
    plugin.execute(action, rawArgs, callbackContext)
    shadowOf(Looper.getMainLooper()).idle()
    return (ShadowDialog.getLatestDialog().takeIf { it != before } as AlertDialog?)?.also {
      println("dialog: " + message(it))
    }
  }

  /**
   * With no message view this returns the text "null", since null.toString() is "null".
   */
  fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

  fun press(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    // Idling again runs whatever the click's listener posted.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun run() {
    // -Dargs defaults to "{}".
    val dialog = call(System.getProperty("action"), System.getProperty("args", "{}"))
    // Any other -Dbutton value, or none, leaves the dialog unpressed.
    when (System.getProperty("button")) {
      "OK" -> press(dialog!!, DialogInterface.BUTTON_POSITIVE)
      "Cancel" -> press(dialog!!, DialogInterface.BUTTON_NEGATIVE)
    }
    if (activity.isFinishing) println("app: closes")
    shadowOf(activity).nextStartedActivity?.let { println("app: starts ${it.action} ${it.data}") }
  }
}
