// Stand-in input for the camera device: what the stand-in camera (CameraX's classes in stubs/androidx/camera)
// sees. The start (or a test) sets it: printed text lines or a QR code, each with where it lies in the frame,
// in frame pixels; ML Kit's stand-in reads the frame back from the image.
package host

import android.graphics.Rect
import android.media.Image

object CameraView {
    data class Item(val text: String, val box: Rect)

    /** One frame's content: text lines and QR codes with their places; the frame is width x height pixels. */
    data class Scene(val width: Int, val height: Int, val lines: List<Item> = emptyList(), val qrCodes: List<Item> = emptyList())

    @Volatile
    var scene: Scene? = null

    /** Lays lines of monospaced text (an MRZ) out in the given area of a frame, one line under the other. */
    fun printedLines(width: Int, height: Int, area: Rect, lines: List<String>): Scene {
        val lineHeight = area.height() / lines.size.coerceAtLeast(1)
        return Scene(width, height, lines.mapIndexed { i, line ->
            Item(line, Rect(area.left, area.top + i * lineHeight, area.right, area.top + (i + 1) * lineHeight))
        })
    }

    /** A camera frame: the image of one scene. */
    class Frame(val scene: Scene) : Image() {
        private var closed = false
        val isClosed get() = closed
        override fun getFormat() = 35 // ImageFormat.YUV_420_888
        override fun getWidth() = scene.width
        override fun getHeight() = scene.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() { closed = true }
    }
}
