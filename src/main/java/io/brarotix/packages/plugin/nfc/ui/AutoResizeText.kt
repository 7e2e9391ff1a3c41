package io.brarotix.packages.plugin.nfc.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * A Text that starts at the range's max font size and steps down by the range's step until the
 * text fits, stopping at the min. It is only drawn once the size is settled, so the shrinking
 * steps are never seen.
 */
@Composable
fun AutoResizeText(
    text: String,
    fontSizeRange: FontSizeRange,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Both are keyed on the text, so a new text starts again from the max size.
    var fontSizeValue by remember(text) { mutableStateOf(fontSizeRange.max.value) }
    var readyToDraw by remember(text) { mutableStateOf(false) }

    Text(
        text = text,
        color = color,
        maxLines = maxLines,
        fontFamily = fontFamily,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = overflow,
        fontSize = fontSizeValue.sp,
        onTextLayout = { result ->
            if ((result.didOverflowHeight || result.didOverflowWidth) && !readyToDraw) {
                // Each overflowing layout lowers the size by one step, and the state change lays
                // the text out again; e.g. max 20 and step 1 try 20, 19, 18 until the text fits.
                val nextFontSizeValue = fontSizeValue - fontSizeRange.step.value
                // Reaching or passing the min clamps to it, so the size never drops below min even
                // when the step does not divide the range; e.g. min 10, max 20, step 3 try 20, 17,
                // 14, 11 and then 10.
                if (nextFontSizeValue <= fontSizeRange.min.value) {
                    // At the min size the text is drawn as it is, cut by the overflow setting.
                    fontSizeValue = fontSizeRange.min.value
                    readyToDraw = true
                } else {
                    fontSizeValue = nextFontSizeValue
                }
            } else {
                readyToDraw = true
            }
        },
        modifier = modifier.drawWithContent {
            // Skipping drawContent keeps the layout space but draws nothing until the size is
            // settled.
            if (readyToDraw) drawContent()
        }
    )
}

/**
 * Font sizes AutoResizeText may use, from max down to min in steps of step; all three are read as
 * sp.
 */
data class FontSizeRange(
    val min: TextUnit,
    val max: TextUnit,
    val step: TextUnit = DEFAULT_TEXT_STEP,
) {
    init {
        // Equal bounds are rejected too, since min must be strictly below max.
        require(min < max) { "min should be less than max, $this" }
    }

    companion object {
        private val DEFAULT_TEXT_STEP = 1.sp
    }
}
