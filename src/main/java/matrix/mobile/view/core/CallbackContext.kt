/*
 * Answer channel per call: success, optionally with JSON, or error with a status and optional
 * message.
 */
package matrix.mobile.view.core

import org.json.JSONObject

/** Handed in by the host with each call, to receive its answer. */
interface CallbackContext {
  fun success()
  fun success(message: JSONObject)
  fun error(status: CallbackStatus)
  fun error(status: CallbackStatus, message: String)
}
