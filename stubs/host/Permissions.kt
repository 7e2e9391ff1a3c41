// Stand-in for the person's answers to Android's runtime permission prompts (host program, not served): what
// the app's permissions are set to (the start's `@permission` command; the camera is granted by default), and
// the answer to each request an activity makes, from those settings, as the system's prompt hands it back.
package host

import android.Manifest
import android.app.Activity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.Collections
import java.util.WeakHashMap

object Permissions {
    private val answered = Collections.newSetFromMap(WeakHashMap<ShadowActivity.PermissionsRequest, Boolean>())

    /** Sets a permission (`camera` or its full name) to granted or denied. */
    fun set(permission: String, granted: Boolean) {
        val name = if (permission == "camera") Manifest.permission.CAMERA else permission
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(name) else app.denyPermissions(name)
    }

    /** The start's `@permission` command: `<permission> granted|denied`. */
    fun command(argument: String): String? {
        val (permission, state) = argument.split(' ').filter { it.isNotEmpty() }.takeIf { it.size == 2 }
            ?: return "usage: @permission <permission> granted|denied"
        if (state != "granted" && state != "denied") return "usage: @permission <permission> granted|denied"
        set(permission, state == "granted")
        return null
    }

    /** Answers the activity's last permission request, once, as the permissions are set. */
    fun answer(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (!answered.add(request)) return
        // Answers from the current setting with no prompt, where Android asks the person.
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** The person's settings before anything is asked: the camera granted. */
    fun reset() = set("camera", true)
}
