/*
 * Shows an NFC scan dialog as an activity, drawn with Compose as a white sheet at the bottom of a
 * dimmed screen. On creation it hands itself to NfcProvider. While the activity is at least
 * STARTED, it collects ProgressState values from the shared progress flow and redraws the sheet
 * from each one. The state picks the image, the body text, the progress bar and whether the cancel
 * button shows, and a failed or done state schedules finish after a delay. Back press and the
 * cancel button both launch NfcScanner.stopNfcScan on mainScope and finish right away.
 */
package io.brarotix.packages.plugin.nfc.ui

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.brarotix.packages.plugin.NfcScanner
import io.brarotix.packages.plugin.R
import io.brarotix.packages.plugin.nfc.NfcProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NfcPopUp : ComponentActivity() {
    /**
     * Unlike lifecycleScope, this scope is not bound to the activity lifecycle, so the stop-scan
     * calls and the delayed finish launched here are not cancelled by the lifecycle when the
     * activity stops.
     */
    private val mainScope = MainScope()
    /**
     * Shared holder whose progressFlow.progressState stream drives every redraw; this activity
     * only reads from it and never emits into it.
     */
    private val holdUpdateFlowState = HoldUpdateProgressState

    /**
     * Each Lato resource is mapped to a weight and style pair, so text asking for FontWeight.Bold
     * resolves to lato_bold, and text with no weight resolves to lato_regular.
     */
    private val lato = FontFamily(
        Font(R.font.lato_black, FontWeight.Black),
        Font(R.font.lato_black_italic, FontWeight.Black, FontStyle.Italic),
        Font(R.font.lato_bold, FontWeight.Bold),
        Font(R.font.lato_bold_italic, FontWeight.Bold, FontStyle.Italic),
        Font(R.font.lato_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.lato_light, FontWeight.Light),
        Font(R.font.lato_light_italic, FontWeight.Light, FontStyle.Italic),
        Font(R.font.lato_regular, FontWeight.Normal),
        Font(R.font.lato_thin, FontWeight.Thin),
        Font(R.font.lato_thin_italic, FontWeight.Thin, FontStyle.Italic),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NfcProvider.init(this)

        lifecycleScope.launch {
            // The block starts each time the activity reaches STARTED and is cancelled on stop, so
            // setContent runs again after every restart and collectAsState falls back to its
            // initial value until the flow emits.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                setContent {
                    // This initial state is not failed, not done and at progress 0, so the sheet
                    // shows the instruction image, the waiting text and an empty bar until the
                    // first real value arrives.
                    val state = holdUpdateFlowState.progressFlow.progressState.collectAsState(
                        initial = ProgressState(
                            progress = 0,
                            failed = false,
                            done = false,
                            userError = false
                        )
                    )
                    // Enabled unconditionally, so back never falls through to the default
                    // behaviour; finish is called without waiting for the launched stopNfcScan to
                    // complete.
                    BackHandler(true) {
                        mainScope.launch {
                            NfcScanner.stopNfcScan()
                        }
                        finish()
                    }
                    CreateDialog(state.value)

                    // This test runs on each recomposition, and a failed state takes priority over
                    // done when closePopUp picks its delay. The final image and text stay visible
                    // until the delayed finish fires.
                    if (state.value.failed || state.value.done) {
                        closePopUp(state.value.failed)
                    }
                }
            }
        }
    }

    private fun closePopUp(failed: Boolean) {
        mainScope.launch {
            // A failure stays on screen for 3000 ms and a success for 2000 ms, so error text gets
            // an extra second to be read.
            delay(if (failed) 3000 else 2000)
            finish()
        }
    }

    /**
     * Fixed-height spacer boxes separate the title, image, text, bar and button, so the sheet's
     * parts keep the same vertical positions as the state changes.
     */
    @Composable
    internal fun CreateDialog(progressState: ProgressState) {
        // Only the top corners are rounded because the sheet sits flush against the bottom edge,
        // pinned there by the outer box's BottomCenter alignment.
        val shape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = ComposeColor.Transparent
        ) {
            // This translucent black fill covers the whole surface and dims the screen behind the
            // sheet.
            Box(
                modifier = Modifier
                    .background(ComposeColor(Color.parseColor("#44000000"))),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The sheet's height is fixed at 415 dp, so content that grows taller is clipped
                // by the rounded shape rather than enlarging the sheet.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .padding(
                            horizontal = 9.dp, vertical = 0.dp
                        )
                        .clip(shape)
                        .background(ComposeColor.White)
                        .height(415.dp)
                        .fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.5.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Modal Header
                        Box(modifier = Modifier.height(20.dp))
                        BuildTitle()
                        // Instruction Image
                        Box(modifier = Modifier.height(47.dp))
                        BuildImage(progressState)
                        // Body Text
                        Box(modifier = Modifier.height(47.dp))
                        BuildBodyText(progressState)
                        // Progress bar
                        Box(modifier = Modifier.height(6.dp))
                        // On failure, neither the bar nor the cancel button is drawn, so a 141 dp
                        // spacer takes their place.
                        if (progressState.failed) {
                            Box(modifier = Modifier.height(141.dp))
                        } else {
                            BuildLoadingBar(progressState.progress)
                            Box(modifier = Modifier.height(30.dp))
                        }
                        // Cancel button, only while scanning
                        if (!progressState.done && !progressState.failed) {
                            // Shown only while scanning is in progress; once the state is done or
                            // failed, the user just waits for the timed close.
                            BuildCancelButton()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun BuildTitle() {
        AutoResizeText(
            text = stringResource(R.string.nfc_pop_up_title),
            fontWeight = FontWeight.Bold,
            fontFamily = lato,
            textAlign = TextAlign.Center,
            fontSizeRange = FontSizeRange(
                min = 10.sp,
                max = 16.sp
            )
        )
    }

    /**
     * Failed is checked before done, so failed=true with done=true still returns an error string,
     * with userError choosing the user or plugin message. Otherwise only a progress of exactly 0
     * gives the waiting text; for example, progress 3 gives the progress text.
     */
    private fun getBodyText(progressState: ProgressState): Int {
        if (progressState.failed) {
            return if (progressState.userError) R.string.nfc_pop_up_error_user
            else R.string.nfc_pop_up_error_plugin
        }

        if (progressState.done) {
            return R.string.nfc_pop_up_subtitle_done
        }

        return if (progressState.progress == 0) R.string.nfc_pop_up_subtitle_waiting
        else R.string.nfc_pop_up_subtitle_progress
    }

    @Composable
    private fun BuildBodyText(progressState: ProgressState) {
        // The 44 dp box fixes the text area height, so the text is shrunk between 14 and 4 sp to
        // fit, and anything beyond two lines ends in an ellipsis.
        Box(
            modifier = Modifier.height(44.dp)
        ) {
            AutoResizeText(modifier = Modifier.fillMaxWidth(),
                text = stringResource(getBodyText(progressState)),
                color = ComposeColor(0xFF787D8A),
                fontFamily = lato, textAlign = TextAlign.Center,
                fontSizeRange = FontSizeRange(
                    min = 4.sp,
                    max = 14.sp,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis)
        }
    }

    @Composable
    private fun BuildImage(progressState: ProgressState) {
        // Inside apply, this is the 101 dp square modifier, and it sizes the box. The failure icon
        // reuses it through this@apply plus centre alignment, so the icon is drawn at the full 101
        // dp. The two images get only centre alignment and stretch with FillBounds.
        Modifier.width(101.dp).height(101.dp).apply {
            Box(modifier = this) {
                if (progressState.failed) {
                    // Tinted red, which overrides the drawable's own colours for the failure icon.
                    Icon(
                        painter = painterResource(R.drawable.cancel_icon),
                        contentDescription = "Scanning failed",
                        modifier = this@apply.align(Alignment.Center),
                        tint = ComposeColor(0xFFFE3D2F)
                    )
                } else if (progressState.done) {
                    Image(painter = painterResource(R.drawable.done),
                        contentDescription = "Scanning successful",
                        modifier = Modifier.align(Alignment.Center),
                        contentScale = ContentScale.FillBounds)
                } else {
                    Image(
                        painter = painterResource(R.drawable.instruction_nfc),
                        contentDescription = "Scanning",
                        modifier = Modifier.align(Alignment.Center),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
        }
    }

    @Composable
    private fun BuildLoadingBar(progress: Int) {
        Box {
            Modifier.height(9.dp).width(50.dp).apply {
                // Progress is counted in tenths of the bar: a progress of 4 becomes 4 / 10.0f =
                // 0.4, filling 40 percent of the track.
                LinearProgressIndicator(
                    modifier = Modifier.height(9.dp),
                    progress = (progress / 10.0f),
                    color = ComposeColor(0xFF2295FF),
                    trackColor = ComposeColor(0xFFEEECEC),
                    strokeCap = StrokeCap.Round
                )
            }
        }
    }

    @Composable
    private fun BuildCancelButton() {
        // Does the same as the back handler: it launches the scan stop on mainScope and finishes
        // the activity immediately.
        Button(
            onClick = {
                mainScope.launch {
                    NfcScanner.stopNfcScan()
                }
                finish()
            },
            modifier = Modifier
                .height(56.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ComposeColor(0xFFDCDCE0)
            ),
        ) {
            // The label is allowed to grow up to 18 sp, which is larger than the title and body
            // text, and shrinks down to 4 sp if the 56 dp button is too small for it.
            AutoResizeText(
                text = stringResource(R.string.nfc_pop_up_button),
                fontWeight = FontWeight.Bold,
                fontFamily = lato,
                textAlign = TextAlign.Center,
                fontSizeRange = FontSizeRange(
                    min = 4.sp,
                    max = 18.sp
                )
            )
        }
    }
}
