/*
 * Drives MRZ and QR scanning end to end, through the plugin command onboarding_startMrzScan and
 * through MrzScanner used directly by an activity. Before each call, HostCommands scripts what the
 * camera shows and whether camera permission is granted. Each reply is a JSON envelope whose data
 * field holds the result as JSON text and whose error field holds code and message. The cases are
 * passport and ID card zones, frames with a failing check digit before a good one, a refused
 * camera, going back, driving licence QR codes, and a frame that has no image.
 */
package io.brarotix.packages.plugin.mrz

import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import host.AndroidSide
import host.HostCommands
import host.installStandIns
import host.withApp
import io.brarotix.packages.plugin.exceptions.CameraPermissionNotGrantedException
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult
import io.brarotix.packages.plugin.models.mrzResult.MrzResultIcao
import io.brarotix.packages.plugin.mrz.view.MrzScannerViewAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MrzScanTest {
    /**
     * This request is shared by several tests, and its document type uses the Dart enum spelling.
     */
    private val scanPassport = """onboarding_startMrzScan {"document_type": "DocumentType.passport"}"""

    @Test
    fun scanAnswersThePassportsAndTheIdCardsMrz() = withApp { dart, android ->
        HostCommands.run("camera mrz $PASSPORT", android)
        // Dates come back as date-times at midnight, sex as a lowercase word, and check digits as
        // numbers.
        assertEquals(
            """{"data":"{\"document_type\":\"DocumentType.passport\",\"given_names\":\"ANNA MARIA\",\"surname\":\"DE BRUIJN\",""" +
                """\"nationality_country_code\":\"UTO\",\"date_of_birth\":\"1985-03-14T00:00:00.000\",\"date_of_birth_check_digit\":9,""" +
                """\"document_number\":\"XA1234567\",\"document_number_check_digit\":9,\"expiry_date\":\"2034-09-21T00:00:00.000\",""" +
                """\"expiry_date_check_digit\":3,\"issuing_state_code\":\"UTO\",\"sex\":\"female\",\"name_truncated\":false}","error":null}""",
            dart.call(scanPassport)
        )

        HostCommands.run("camera mrz $ID_CARD", android)
        // Only the fields that matter are checked for the ID card, by substring.
        val idCard = dart.call("""onboarding_startMrzScan {"document_type": "DocumentType.idCard"}""")
        assertTrue(idCard, idCard.contains("""\"document_type\":\"DocumentType.idCard\",\"given_names\":\"PIETER KLAAS\",\"surname\":\"JANSEN\""""))
        assertTrue(idCard, idCard.contains("""\"document_number\":\"IDU123456\",\"document_number_check_digit\":0"""))
    }

    @Test
    fun linesWithAWrongCheckDigitGiveNoResultUntilGoodOnesCome() = withApp { dart, android ->
        // the document number's last digit misread: its check digit no longer matches
        HostCommands.run("camera 5 frames mrz ${PASSPORT.replace("XA12345679", "XA12345689")}", android)
        HostCommands.run("camera mrz $PASSPORT", android)
        val reply = dart.call(scanPassport)
        assertTrue(reply, reply.contains("""\"document_number\":\"XA1234567\""""))
    }

    @Test
    fun aRefusedCameraAnswersErrorOneAndBackAnswersNothing() = withApp { dart, android ->
        HostCommands.run("camera mrz $PASSPORT", android)
        HostCommands.run("permission camera denied", android)
        // With the camera refused, the reply has no data and error code 1.
        assertTrue(dart.call(scanPassport).startsWith("""{"data":null,"error":{"code":1,"""))

        HostCommands.run("permission camera granted", android)
        // With nothing in view and then back pressed, the scan ends with neither a result nor an
        // error, so both fields are null.
        HostCommands.run("camera nothing", android)
        HostCommands.run("back", android)
        assertEquals("""{"data":null,"error":null}""", dart.call(scanPassport))
    }

    @Test
    fun aDrivingLicencesQrCodeAnswersItsMrzAndAnUnreadableOneNothing() = withApp { dart, android ->
        HostCommands.run("camera 5 frames qr D1NLD15012345678K3X7QW2PLM4RT3", android)
        HostCommands.run("camera qr D1NLD15012345678K3X7QW2PLM4RT2", android)
        assertEquals(
            """{"data":"{\"document_type\":\"DocumentType.driversLicense\",\"mrz_code\":\"D1NLD15012345678K3X7QW2PLM4RT2\"}","error":null}""",
            dart.call("""onboarding_startMrzScan {"document_type": "DocumentType.driversLicense"}""")
        )
    }

    @Test
    fun aFrameWithoutAnImageIsHandedBackToTheCamera() {
        // The analyzer must close even a frame with a null image, because the camera delivers the
        // next frame only once the previous one is closed.
        val frame = ImageProxy(null, ImageProxy.ImageInfo(0))
        MrzScannerViewAnalyzer(DocumentType.Passport, RectF(0f, 0f, 100f, 100f), DisplayMetrics()) {}.analyze(frame)
        assertTrue(frame.isClosed)
    }

    /** A plugin user's activity: it makes its scanner before it starts, as activity results require. */
    class ScanningActivity : ComponentActivity() {
        lateinit var scanner: MrzScanner
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            scanner = MrzScanner(this, DocumentType.Passport)
        }
    }

    @Test
    fun thePluginsScannerReturnsTheResultAndThrowsOnARefusedCamera() {
        installStandIns()
        // setup() takes the activity through create, start and resume, so its scanner exists
        // before any scan.
        val app = Robolectric.buildActivity(ScanningActivity::class.java).setup()
        val android = AndroidSide(app)
        // Starts one scan on the main dispatcher and pumps the host and the main looper in 50 ms
        // steps until the scan completes. It returns the outcome as a Result, so a thrown
        // exception can be asserted.
        fun scan(): Result<MrzResult?> {
            val scan: Deferred<MrzResult?> = CoroutineScope(Dispatchers.Main).async { app.get().scanner.startScanner() }
            while (!scan.isCompleted) {
                android.step()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            // await inside runCatching puts the scan's exception into the Result instead of
            // failing the test.
            return runCatching { runBlocking { scan.await() } }
        }
        HostCommands.run("camera mrz $PASSPORT", android)
        // After one scan, the same scanner is used again with the camera refused.
        assertEquals("XA1234567", (scan().getOrThrow() as MrzResultIcao).documentNumber)

        HostCommands.run("permission camera denied", android)
        assertTrue(scan().exceptionOrNull() is CameraPermissionNotGrantedException)
        // Runs the activity through the rest of its lifecycle so nothing is left running after the
        // test.
        app.pause().stop().destroy()
    }

    companion object {
        /**
         * Zone lines are separated by '|': the passport has two lines and the ID card three.
         */
        const val PASSPORT = "P<UTODE<BRUIJN<<ANNA<MARIA<<<<<<<<<<<<<<<<<<|XA12345679UTO8503149F3409213<<<<<<<<<<<<<<06"
        const val ID_CARD = "I<UTOIDU1234560<<<<<<<<<<<<<<<|9001011M3306301UTO<<<<<<<<<<<2|JANSEN<<PIETER<KLAAS<<<<<<<<<<"
    }
}
