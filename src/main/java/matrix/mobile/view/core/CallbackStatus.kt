/*
 * Shared error statuses as data objects, whose toString is their name, so hosts print e.g.
 * JSON_PARSING_FAILED.
 */
package matrix.mobile.view.core

/** The status of an error answer: one of these, or a plug-in's own error (an enum that implements it). */
interface CallbackStatus {
  data object EXCEPTION : CallbackStatus
  data object JSON_PARSING_FAILED : CallbackStatus
  data object UNKNOWN : CallbackStatus
  data object NOT_DEFINED_ACTION : CallbackStatus
}
