// Stand-in for Android's part in the running app (host program, not served): Robolectric records the
// activities the app starts; this starts each of them for real and, when one finishes, hands its result
// back to the activity that asked for it.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AndroidSide(val app: ActivityController<out Activity>) {
    private class Started(val controller: ActivityController<out Activity>, val requestCode: Int?)

    private val started = mutableListOf<Started>()

    /** The activities the app started that are still open, newest last. */
    val open: List<Activity> get() = started.map { it.controller.get() }

    /** Starts what was asked for since the last step, and hands back the results of what finished. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        pressBack()
        for (activity in listOf<Activity>(app.get()) + open) {
            val shadow = shadowOf(activity)
            while (true) {
                val forResult = shadow.nextStartedActivityForResult
                // Robolectric logs every start in both lists (a plain start with request code -1): launched once
                if (forResult != null) { shadow.nextStartedActivity; launch(forResult.intent, forResult.requestCode.takeIf { it >= 0 }); continue }
                val intent = shadow.nextStartedActivity ?: break
                launch(intent, null)
            }
            Permissions.answer(activity)
        }
        for (s in started.toList()) {
            val activity = s.controller.get()
            if (activity.isFinishing) {
                started.remove(s)
                val shadow = shadowOf(activity)
                s.controller.pause().stop().destroy()
                // Results always go to the app's first activity; Android hands them to whichever
                // activity asked.
                s.requestCode?.let { shadowOf(app.get()).callOnActivityResult(it, shadow.resultCode, shadow.resultIntent) }
            }
        }
    }

    private val launched = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Intent, Boolean>())

    private fun launch(intent: Intent, requestCode: Int?) {
        // A start from another thread may be seen in the plain list before it reaches the other: launched once.
        if (!launched.add(intent)) return
        val component = intent.component
        // Every intent without a component goes to the chooser, where Android resolves it to a
        // matching activity.
        if (component == null) {
            chooser?.invoke(intent)?.let { (resultCode, data) ->
                // receiveResult hands it to whoever asked: the activity, or a fragment of it (the share menu's)
                if (requestCode != null) shadowOf(app.get()).receiveResult(intent, resultCode, data)
            }
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        started += Started(Robolectric.buildActivity(type, intent).setup(), requestCode)
    }

    private var backPending = false

    /** The start's `@back`: presses back on the top screen the app opened, or, if none is open, on the next one it opens. */
    fun back(): String? {
        backPending = true
        pressBack()
        return null
    }

    private fun pressBack() {
        val top = open.lastOrNull() ?: return
        if (backPending) top.onBackPressed().also { backPending = false }
    }

    /** What the system does with an intent that names no activity (a share chooser): a result, or none. */
    var chooser: ((Intent) -> Pair<Int, Intent?>)? = { Activity.RESULT_CANCELED to null }
}
