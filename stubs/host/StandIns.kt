// Part of the start (host program, not served): installs the stand-ins of stubs/ in the running process;
// the start and the tests call it before the app starts.
package host

import android.provider.Settings
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import host.chip.NfcDevice
import host.server.Keycloak
import host.server.Mail
import host.server.Onboarding
import host.server.StandInServer
import host.server.TicketingStandIn
import host.server.User
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.ContinuationInterceptor
import kotlin.random.Random

fun installStandIns() {
    AndroidKeyStoreProvider.install()
    // The id Android gives apps on a device (ANDROID_ID): every device has one, Robolectric leaves it unset.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
    StandInServer.register("/keycloak", Keycloak)
    StandInServer.register("/onboarding/api", Onboarding)
    StandInServer.register("/mail/api", Mail)
    StandInServer.register("/user/api", User)
    StandInServer.start()
    StandInServer.register(TicketingStandIn.PREFIX, TicketingStandIn)
    NfcDevice.install()
    CameraView.clear()
    Permissions.reset()
    // Robolectric empties the main looper between tests, dropping the frame Compose's process-wide dispatcher
    // had asked for while it still holds it as asked: ask for it again, or no Compose screen redraws after.
    (AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher).let { ui -> ui.choreographer.postFrameCallback(
        AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Choreographer.FrameCallback) }
}

/**
 * The start's own commands, lines starting with `@`: `@<name> <argument>`, for what a person does with the
 * device rather than with the app (present a document, show the camera something, refuse a permission).
 */
object HostCommands {
    private val commands = mapOf<String, (AndroidSide, String) -> String?>(
        "outbox" to { _, _ -> Mail.last() },
        "card" to { _, file -> NfcDevice.hold(file) },
        "nfc" to { _, setting -> NfcDevice.setting = NfcDevice.Setting.valueOf(setting.replaceFirstChar { it.uppercase() }); "nfc: $setting" },
        "cancel" to { _, _ -> NfcDevice.pressButtonNext(); "cancel: pressed on the next NFC popup" },
        "camera" to { _, argument -> CameraView.command(argument) },
        "permission" to { _, argument -> Permissions.command(argument) },
        "back" to { android, _ -> android.back() },
    )

    fun run(line: String, android: AndroidSide): String? {
        val name = line.substringBefore(' ')
        val command = commands[name] ?: return "unknown host command @$name"
        return command(android, line.substringAfter(' ', "").trim())
    }
}
