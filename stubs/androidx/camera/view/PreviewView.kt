// Stand-in for CameraX (a camera device can't be had here): the preview view stays a plain dark view.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider = Preview.SurfaceProvider { _, _ -> }

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    enum class ScaleType { FILL_CENTER }
}
