// Stand-in for CameraX (a camera device can't be had here): a frame handed to an analyzer.
package androidx.camera.core

import android.media.Image

class ImageProxy(val image: Image?, val imageInfo: ImageInfo) : AutoCloseable {
    class ImageInfo(val rotationDegrees: Int)

    /** Whether the analyzer has closed the frame, handing it back to the camera. */
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
        image?.close()
    }
}
