/*
 * Dims the whole view except a rounded cutout given in pixels, and puts a frame inside that cutout
 * whose look depends on the document type and a shared done flag. The outer Box draws its
 * children, then dims over them in an offscreen layer and clears the cutout. The inner Box is
 * sized and placed on the same rectangle by turning its pixel edges into dp. Posting true to
 * isDoneState recomposes the frame into its done variant.
 */
package io.brarotix.packages.plugin.mrz.view

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import io.brarotix.packages.plugin.R
import io.brarotix.packages.plugin.models.DocumentType

/**
 * Shared by every overlay instance and starts with no value, which the checks below treat like
 * false, so only a posted true switches to the done look.
 */
val isDoneState = MutableLiveData<Boolean>()

@Composable
fun MrzScannerViewOverlay(context: Context, cutoutRect: RectF, documentType: DocumentType) {
    val isDone by isDoneState.observeAsState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawWithContent {
                // Children are drawn first and then dimmed over; they sit inside the cutout, so
                // the cleared hole leaves them undimmed.
                drawContent()
                drawWithLayer(this) {
                    drawRect(color = Color.Black.copy(alpha = 0.25f))
                    val topLeft = Offset(cutoutRect.left, cutoutRect.top)
                    val size = Size(cutoutRect.width(), cutoutRect.height())
                    // Clears the cutout area out of the dimmed layer
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = topLeft,
                        size = size,
                        cornerRadius = CornerRadius(20.dp.toPx()),
                        blendMode = BlendMode.SrcIn
                    )
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Padding by the cutout's left and top with TopStart alignment puts this box's corner on
        // the cutout's corner, and the fixed width and height match its size.
        Box(
            modifier = Modifier
                .padding(
                    horizontal = cutoutRect.left.toDp(context),
                    vertical = cutoutRect.top.toDp(context)
                )
                .width(cutoutRect.width().toDp(context))
                .height(cutoutRect.height().toDp(context)),
            contentAlignment = Alignment.TopStart
        ) {
            // Driver's licences get a plain border with the same 20 dp corners as the cutout
            // instead of a drawable, turning green once done.
            if (documentType == DocumentType.DriversLicense) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(
                            width = 4.dp,
                            color =  if (isDone == true) Color(0,186,136) else Color.White,
                            shape = RoundedCornerShape(20.dp)
                        )
                )
            } else {
                // Driver's licences never reach this branch, so only a type other than Passport or
                // IdCard hits the else and throws during composition.
                Image(
                    painter = painterResource(
                        id = when (documentType) {
                            DocumentType.Passport -> {
                                if (isDone == true) R.drawable.mrz_overlay_passport_done
                                else R.drawable.mrz_overlay_passport
                            }
                            DocumentType.IdCard -> {
                                if (isDone == true) R.drawable.mrz_overlay_id_card_done
                                else R.drawable.mrz_overlay_id_card
                            }
                            else ->
                                throw IllegalArgumentException("No overlay available for DriversLicense")
                        }
                    ),
                    contentDescription = "Mrz Overlay",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

// Draws into an offscreen layer so blend modes only affect what is drawn inside it
private fun drawWithLayer(scope: DrawScope, function: DrawScope.() -> Unit) {
    val nativeCanvas = scope.drawContext.canvas.nativeCanvas
    // Null bounds make the layer cover the whole canvas, and the returned count lets
    // restoreToCount pop exactly this layer and composite it over the content.
    val layer = nativeCanvas.saveLayer(null, null)
    function(scope)
    nativeCanvas.restoreToCount(layer)
}

private fun Float.toDp(context: Context): Dp {
    // Float.dp reads the pixel count as a dp value, so dividing by density gives real dp, e.g. 300
    // px at density 2.0 becomes 150.dp.
    return this.dp / context.resources.displayMetrics.density
}
