// Stand-in for CameraX (a camera device can't be had here): the camera provider binds use cases to a
// lifecycle and, while it is started, delivers a frame of what the camera sees (host.CameraView) to the
// bound analyzers every FRAME_INTERVAL_MS, as a camera would, once the previous frame is closed.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import host.CameraView

class ProcessCameraProvider private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var owner: LifecycleOwner? = null
    private val useCases = mutableListOf<UseCase>()
    private var lastFrame: CameraView.Frame? = null

    private val tick = object : Runnable {
        override fun run() {
            val current = owner ?: return
            if (current.lifecycle.currentState == Lifecycle.State.DESTROYED) return unbindAll()
            val scene = if (current.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                lastFrame?.isClosed != false) CameraView.nextFrame() else null
            if (scene != null) {
                val frame = CameraView.Frame(scene)
                lastFrame = frame
                useCases.filterIsInstance<ImageAnalysis>().forEach { it.deliver(ImageProxy(frame, ImageProxy.ImageInfo(0))) }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    fun unbindAll() {
        handler.removeCallbacks(tick)
        useCases.clear()
        owner = null
        lastFrame = null
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        owner = lifecycleOwner
        this.useCases += useCases
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, FRAME_INTERVAL_MS)
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider()); "ProcessCameraProvider" }
    }
}
