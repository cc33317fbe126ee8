package matrix.mobile.utils

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the app: finishes the activity and those below it in its task. */
fun closeApplication(activity: Activity) = activity.finishAffinity()

/** Launches [block]; what it throws goes to [onError] instead of the scope. */
fun CoroutineScope.launchSafety(block: suspend CoroutineScope.() -> Unit, onError: (Throwable) -> Unit) =
    launch { runCatching { block() }.onFailure(onError) }
