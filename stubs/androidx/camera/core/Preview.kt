// Stand-in for CameraX (a camera device can't be had here): the preview use case; the stand-in camera
// draws nothing into the preview surface.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(width: Int, height: Int)
    }

    class Builder {
        fun build() = Preview()
    }
}
