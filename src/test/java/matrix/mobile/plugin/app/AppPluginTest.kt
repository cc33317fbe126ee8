/*
 * Drives AppPlugin through ExampleHost and checks each action by its recorded text answers, the
 * dialogs it opens and what the activity does afterwards. Each test gets a fresh host, so answers
 * start empty, but MatrixMobileData.pluginDialogs is a shared singleton.
 */
package matrix.mobile.plugin.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import matrix.mobile.config.MatrixMobileData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
  private val host = ExampleHost()
  private val activity = host.activity
  /**
   * Incomplete JSON ending after the gotoStore key; callers append the value and closing brace,
   * e.g. "$notInstalled false}".
   */
  private val notInstalled = """{"packageName": "com.example.absent", "storeURL": "market://details?id=com.example.absent",
      "appName": "Absent", "gotoStore": """

  @Test
  fun appVersionAnswersTheManifestsVersion() {
    host.call("appVersion", "{}")
    // The whole answer is compared as text, so key order and versionCode being a JSON string both
    // matter.
    assertEquals("""success {"version":"1.2.3","versionCode":"10203"}""", host.answers.single())
  }

  @Test
  fun appFinishWithPopupClosesTheAppOnOk() {
    val dialog = host.call("appFinish", """{"popup": true}""")!!
    assertEquals(activity.getString(R.string.exit_or_not), host.message(dialog))
    // An open popup is registered in the shared dialog list and removed once OK is handled.
    assertTrue(dialog in MatrixMobileData.pluginDialogs)
    host.press(dialog, BUTTON_POSITIVE)
    assertEquals(listOf("success"), host.answers)
    assertFalse(dialog in MatrixMobileData.pluginDialogs)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun appFinishCancelNoCancelButtonBadJsonAndNoPopup() {
    host.call("appFinish", "not json")
    assertEquals("error JSON_PARSING_FAILED", host.answers.last())

    val dialog = host.call("appFinish", """{"popup": true, "message": "Leave?"}""")!!
    assertEquals("Leave?", host.message(dialog))
    host.press(dialog, BUTTON_NEGATIVE)
    assertEquals("error APP_FINISH_CANCEL: User cancels finishing the app.", host.answers.last())

    // With cancelButton false the negative button is hidden; this dialog is never pressed, so it
    // adds no answer.
    val noCancel = host.call("appFinish", """{"popup": true, "cancelButton": false}""")!!
    assertEquals(View.GONE, noCancel.getButton(BUTTON_NEGATIVE).visibility)
    assertFalse(activity.isFinishing)

    // popup false closes the app at once; answers stays at 2, so neither this call nor the
    // unpressed dialog answered.
    host.call("appFinish", """{"popup": false}""")
    assertTrue(activity.isFinishing)
    assertEquals(2, host.answers.size)
  }

  @Test
  fun checkAppInstalledAnswersSuccessForAnInstalledPackage() {
    // The test app's own package is installed, so it answers success and opens no dialog.
    assertNull(host.call("checkAppInstalled", """{"packageName": "${activity.packageName}", "gotoStore": true}"""))
    assertEquals(listOf("success"), host.answers)
  }

  @Test
  fun checkAppInstalledNotInstalledBranchesAndUnknownAction() {
    assertNull(host.call("checkAppInstalled", "$notInstalled false}"))
    // The %s in APP_NOT_INSTALLED is filled with the reason.
    assertEquals("error APP_NOT_INSTALLED: App is not installed. gotoStore option is false.", host.answers.last())

    var dialog = host.call("checkAppInstalled", "$notInstalled true}")!!
    assertEquals(activity.getString(R.string.go_to_store_message, "Absent"), host.message(dialog))
    // OK still answers APP_NOT_INSTALLED, then starts an ACTION_VIEW intent on storeURL.
    host.press(dialog, BUTTON_POSITIVE)
    assertEquals("error APP_NOT_INSTALLED: App is not installed. User will install the app.", host.answers.last())
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse("market://details?id=com.example.absent"), started.data)

    // gotoStoreMessage replaces the default text formatted with appName.
    dialog = host.call("checkAppInstalled", """$notInstalled true, "gotoStoreMessage": "Get it?"}""")!!
    assertEquals("Get it?", host.message(dialog))
    host.press(dialog, BUTTON_NEGATIVE)
    assertEquals("error APP_NOT_INSTALLED: App is not installed. User cancels go to store.", host.answers.last())

    // Makes startActivity throw ActivityNotFoundException when no activity resolves the intent,
    // which answers EXCEPTION with the exception's text.
    shadowOf(activity.application).checkActivities(true)
    host.press(host.call("checkAppInstalled", "$notInstalled true}")!!, BUTTON_POSITIVE)
    assertTrue(host.answers.last().startsWith("error EXCEPTION: android.content.ActivityNotFoundException"))

    // Without storeURL and appName the dialog still opens, and OK answers UNKNOWN with
    // NullPointerException text.
    host.press(host.call("checkAppInstalled", """{"packageName": "com.example.absent", "gotoStore": true}""")!!, BUTTON_POSITIVE)
    assertTrue(host.answers.last().startsWith("error UNKNOWN: java.lang.NullPointerException"))

    // Empty text, non-JSON and a missing packageName all answer JSON_PARSING_FAILED.
    for (args in listOf("", "not json", """{"gotoStore": true}""")) host.call("checkAppInstalled", args)
    assertEquals(List(3) { "error JSON_PARSING_FAILED" }, host.answers.takeLast(3))

    host.call("nope", "{}")
    assertEquals("error NOT_DEFINED_ACTION: Request Action: nope", host.answers.last())
  }
}
