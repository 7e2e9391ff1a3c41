// Stand-in for the phone's NFC reader and the person holding a document to it (devices, can't be had here): the
// device's NFC setting (enabled, disabled, absent), and the document held to the phone, which is presented as a tag
// with the IsoDep technology when an app turns reader mode on; Robolectric's NfcAdapter and IsoDep are shadowed so
// that reader mode reaches the document and the tag's transceive reaches its Chip. The person may instead press the
// NFC popup's button (Cancel).
package host.chip

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

object NfcDevice {
    enum class Setting { Enabled, Disabled, Absent }

    /** What the person does when an app turns reader mode on. */
    sealed interface Action
    /** Holds this document to the phone (each time reader mode is turned on, until changed). */
    class Hold(val document: TravelDocument) : Action
    /** Presses the button of the screen that asked for the document, once. */
    object PressButton : Action

    @Volatile
    var setting = Setting.Enabled
        set(value) {
            field = value
            apply()
        }

    /** The document held to the phone; null holds none. */
    @Volatile
    var document: TravelDocument? = null

    @Volatile
    private var pressButtonNext = false

    private val chips = ConcurrentHashMap<String, Chip>()

    /** Called by installStandIns(): the device has NFC, enabled, and no document is held. */
    fun install() {
        setting = Setting.Enabled
        document = null
        pressButtonNext = false
        chips.clear()
    }

    /** The next time reader mode is turned on, the person presses the screen's button instead of holding a document. */
    fun pressButtonNext() {
        pressButtonNext = true
    }

    private fun apply() {
        ShadowNfcAdapter.setNfcHardwareExists(setting != Setting.Absent)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC, setting != Setting.Absent)
    }

    internal fun readerModeOn(adapter: ShadowNfcDevice, activity: Activity) {
        if (pressButtonNext) {
            pressButtonNext = false
            pressButton(activity)
            return
        }
        val document = document ?: return
        // The person brings the document to the phone a moment after it asks for it, from outside the app's threads.
        Thread({
            Thread.sleep(HOLD_DELAY_MS)
            if (!adapter.isInReaderMode) return@Thread
            val id = ByteArray(7).also { java.security.SecureRandom().nextBytes(it) }
            chips[id.toHex()] = Chip(document)
            val tag = Tag.createMockTag(id, intArrayOf(ISO_DEP, NFC_A), arrayOf(Bundle(), Bundle()), 0L)
            adapter.dispatchTagDiscovered(tag)
        }, "nfc-holder").apply { isDaemon = true }.start()
    }

    internal fun chipOf(tag: Tag): Chip? = chips[tag.id.toHex()]

    /** Clicks, on the main thread, the button of the activity's Compose screen once it shows. */
    private fun pressButton(activity: Activity) {
        val main = Handler(Looper.getMainLooper())
        main.postDelayed(object : Runnable {
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed) return
                val button = composeRoots(activity.window.decorView)
                    .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
                    .firstOrNull { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text) != null }
                val onClick = button?.config?.getOrNull(SemanticsActions.OnClick)?.action
                if (onClick == null) main.postDelayed(this, HOLD_DELAY_MS) else onClick()
            }
        }, HOLD_DELAY_MS)
    }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    /** File or `none`, as the start's `@card` command takes it. */
    fun hold(argument: String): String {
        if (argument == "none") {
            document = null
            return "card: none"
        }
        val held = TravelDocument.read(File(argument))
        document = held
        return "card: ${held.type.key} held to the phone"
    }

    private const val HOLD_DELAY_MS = 300L
    private const val NFC_A = 1
    private const val ISO_DEP = 3
}

/** Robolectric's NfcAdapter, with the device's NFC setting, and reader mode reaching the document held to it. */
@Implements(NfcAdapter::class)
class ShadowNfcDevice : ShadowNfcAdapter() {
    @Implementation
    override fun isEnabled(): Boolean = NfcDevice.setting == NfcDevice.Setting.Enabled

    @Implementation
    override fun enableReaderMode(activity: Activity, callback: NfcAdapter.ReaderCallback?, flags: Int, extras: Bundle?) {
        super.enableReaderMode(activity, callback, flags, extras)
        if (isEnabled()) NfcDevice.readerModeOn(this, activity)
    }
}

/** Robolectric's IsoDep, whose transceive reaches the chip of the document the tag stands for. */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    private var chip: Chip? = null

    @Implementation
    override fun __constructor__(tag: Tag) {
        super.__constructor__(tag)
        chip = NfcDevice.chipOf(tag)
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip?.transceive(data) ?: throw TagLostException()

    @Implementation
    override fun getMaxTransceiveLength(): Int = 261
}
