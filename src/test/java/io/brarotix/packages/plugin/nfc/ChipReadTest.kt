/*
 * Exercises chip reading through the plugin commands onboarding_getNfcStatus and
 * onboarding_startNfcScan. NfcDevice presents a TravelDocument built from the example JSON files.
 * Each scan sends a document type and MRZ key JSON, and the reply's data is decoded into IcaoCard
 * or DriversLicenseCard and compared file by file with what was presented. Other tests cover the
 * NFC setting, a wrong key, a data group that EF.SOD doesn't hash, a cancelled read, no card until
 * the timeout, and a tag dispatched again while NfcProvider is connected. The private helpers
 * build keys and commands and unpack replies.
 */
package io.brarotix.packages.plugin.nfc

import android.app.Activity
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import host.AndroidSide
import host.chip.NfcDevice
import host.chip.ShadowNfcDevice
import host.chip.TravelDocument
import host.installStandIns
import host.withApp
import io.brarotix.packages.plugin.R
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.mrz.mrzKey.DriversLicenseMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import io.brarotix.packages.plugin.nfc.ui.NfcPopUp
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ChipReadTest {
    /**
     * jacksonObjectMapper registers Kotlin support, so readValue can fill Kotlin classes such as
     * TravelDocument.Input.
     */
    private val json = jacksonObjectMapper()

    @Test
    fun nfcStatusFollowsTheDevice() = withApp { dart, _ ->
        assertEquals("""{"data":"enabled","error":null}""", dart.call("onboarding_getNfcStatus {}"))
        NfcDevice.setting = NfcDevice.Setting.Disabled
        // Disabled maps to "disabled" and Absent to "not_supported", each read on the next call.
        assertEquals("""{"data":"disabled","error":null}""", dart.call("onboarding_getNfcStatus {}"))
        NfcDevice.setting = NfcDevice.Setting.Absent
        assertEquals("""{"data":"not_supported","error":null}""", dart.call("onboarding_getNfcStatus {}"))
    }

    @Test
    fun passportAndIdCardAreReadThroughBacAndPassiveAuthentication() = withApp { dart, android ->
        for ((file, type) in listOf("passport" to DocumentType.Passport, "idcard" to DocumentType.IdCard)) {
            // The same example file supplies both the chip content and, through icaoKey, the key
            // that must open it.
            val document = TravelDocument.read(File("examples/$file.json"))
            NfcDevice.document = document
            val card = IcaoCard.fromJson(data(dart.call(scan(type, icaoKey(File("examples/$file.json"))))))
            assertEquals(type, card.documentType)
            // files is keyed by number: 1 and 2 are compared with DG1 and the photo, and 29 with
            // EF.SOD.
            assertArrayEquals(document.files[1], card.dataGroup1)
            assertArrayEquals(document.files[2], card.photoFile)
            assertArrayEquals(document.files[29], card.efSod!!.data)
            // After a successful read, the popup's last text must be the done subtitle, resolved
            // through the last opened activity's resources.
            assertEquals(android.open.last().getString(R.string.nfc_pop_up_subtitle_done), popUpTexts(android).last())
        }

        // EF.SOD may hash the data groups with another algorithm than its signer digests with
        val input = File("examples/passport.json")
        // Rebuilds the passport from the same input with SHA-1 as its hash algorithm, reading the
        // files named in the input from the examples folder.
        val sha1 = TravelDocument.build(json.readValue<TravelDocument.Input>(input).copy(hash_algorithm = "SHA-1")) { File("examples/$it").readBytes() }
        NfcDevice.document = sha1
        assertArrayEquals(sha1.files[1], IcaoCard.fromJson(data(dart.call(scan(DocumentType.Passport, icaoKey(input))))).dataGroup1)
    }

    @Test
    fun aCardPresentedAgainWhileConnectedIsLeftAlone() {
        installStandIns()
        NfcProvider.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        val adapter = Shadow.extract<ShadowNfcDevice>(NfcProvider.nfcAdapter)
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3, 1), arrayOf(Bundle(), Bundle()), 0L) // IsoDep, NfcA
        try {
            // connect runs on its own thread because it waits for a tag. The loop dispatches only
            // once reader mode is on, and stops waiting if connect has already ended.
            val connecting = thread { runBlocking { NfcProvider.connect() } }
            while (!adapter.isInReaderMode && connecting.isAlive) Thread.sleep(10)
            adapter.dispatchTagDiscovered(tag)
            connecting.join()
            // The same tag is dispatched again while connected, and the test passes if this
            // returns. finally disconnects and resets the shared provider so later tests start
            // clean.
            adapter.dispatchTagDiscovered(tag)
        } finally {
            runBlocking { NfcProvider.disconnect() }
            NfcProvider.reset()
        }
    }

    @Test
    fun wrongKeyTamperedChipAndCancelAreRefused() = withApp { dart, _ ->
        val input = File("examples/passport.json")
        val passport = TravelDocument.read(input)
        NfcDevice.document = passport
        // One changed digit in the number makes BAC authentication fail, reported as code 0.
        val wrongNumber = icaoKey(input).replace("PX7K42LN9", "PX7K42LN8")
        assertError(0, "External Authenticate failed", dart.call(scan(DocumentType.Passport, wrongNumber)))

        // Another DG1 with the same key: BAC passes, passive authentication refuses the data group EF.SOD doesn't hash.
        val other = TravelDocument.build(json.readValue<TravelDocument.Input>(input).copy(given_names = "Eva")) { File("examples/$it").readBytes() }
        // The map plus pair replaces entry 1 and keeps every other file, including the original
        // EF.SOD.
        NfcDevice.document = passport.copy(files = passport.files + (1 to other.files[1]!!))
        assertError(0, "dataGroup1 is not valid", dart.call(scan(DocumentType.Passport, icaoKey(input))))

        // Pressing the popup's button cancels the read, which answers code 1 with any message.
        NfcDevice.pressButtonNext()
        assertError(1, "", dart.call(scan(DocumentType.Passport, icaoKey(input))))
    }

    @Test
    fun noCardTimesOutWithCodeTwo() = withApp { dart, _ ->
        NfcDevice.document = null
        // The key goes as a map rather than the JSON text that scan builds, and the reply is
        // awaited up to 60 seconds. With no document present, the read ends in code 2.
        assertError(2, "", dart.call("onboarding_startNfcScan", hashMapOf("document_type" to "DocumentType.passport",
            "mrz_key" to icaoKey(File("examples/passport.json"))), Duration.ofSeconds(60)))
    }

    @Test
    fun drivingLicenceIsReadFromTheEdlApplication() = withApp { dart, _ ->
        val licence = TravelDocument.read(File("examples/licence.json"))
        NfcDevice.document = licence
        val mrzCode = json.readTree(File("examples/licence.json"))["mrz_code"].asText()
        // The licence key comes from the example's mrz_code and the issuing country.
        val key = json.writeValueAsString(DriversLicenseMrzKey(mrzCode, "NLD").toJson())
        val card = DriversLicenseCard.fromJson(data(dart.call(scan(DocumentType.DriversLicense, key))))
        assertArrayEquals(licence.files[1], card.dataGroup1)
        assertArrayEquals(licence.files[5], card.dataGroup5)
        assertArrayEquals(licence.files[6], card.photoFile)
        // The application identifier the card reports must match the one the document presents.
        assertArrayEquals(licence.application, card.applicationId)
    }

    /** The texts the NFC popup shows once its last state is drawn. */
    private fun popUpTexts(android: AndroidSide): List<String> {
        // Runs the main looper for 500 ms so the popup's final state is drawn before its semantics
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val popUp: Activity = android.open.last { it is NfcPopUp }
        // Collects every Compose root under the given view, walking the view tree depth first.
        fun roots(view: View): List<ViewRootForTest> = (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Flattens each root's unmerged semantics tree and keeps the text of nodes that have any,
        // joining several text parts with ", ".
        return roots(popUp.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }
    }

    private fun icaoKey(input: File): String {
        val fields = json.readTree(input)
        fun date(name: String) = LocalDate.parse(fields[name].asText())
        // MRZInfo gives the check digit as a character, which is turned into its digit value.
        fun digit(text: String) = MRZInfo.checkDigit(text).digitToInt()
        val number = fields["document_number"].asText()
        val type = if (fields["document_type"].asText() == "passport") DocumentType.Passport else DocumentType.IdCard
        // Formats a date as two-digit year, month and day: 1985-03-14 gives 850314.
        val yymmdd = { d: LocalDate -> "%02d%02d%02d".format(d.year % 100, d.monthValue, d.dayOfMonth) }
        // The number is padded with '<' to nine characters before its check digit is computed, as
        // in the MRZ field. Dates become date-times at midnight.
        return json.writeValueAsString(IcaoMrzKey(number, digit(number.padEnd(9, '<')), date("date_of_birth").atStartOfDay(),
            digit(yymmdd(date("date_of_birth"))), date("expiry_date").atStartOfDay(), digit(yymmdd(date("expiry_date"))), type, "NLD").toJson())
    }

    private fun scan(type: DocumentType, key: String) =
        "onboarding_startNfcScan " + json.writeValueAsString(mapOf("document_type" to type.toString(), "mrz_key" to key))

    private fun data(reply: String): Map<String, Any?> {
        val response = json.readValue<Map<String, Any?>>(reply)
        // Fails with the reply's first 300 characters whenever it holds an error. The data field
        // is itself JSON text, so it is parsed a second time.
        assertEquals(reply.take(300), null, response["error"])
        return json.readValue(response["data"] as String)
    }

    private fun assertError(code: Int, message: String, reply: String) {
        // If the error is missing, the code check fails because the code is null, and the reply is
        // shown in the message.
        val error = json.readValue<Map<String, Any?>>(reply)["error"] as Map<*, *>?
        assertEquals(reply, code, error?.get("code"))
        assertTrue(reply, (error?.get("message") as String? ?: "").contains(message))
    }
}
