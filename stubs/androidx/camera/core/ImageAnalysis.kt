// Stand-in for CameraX (a camera device can't be had here): the analysis use case; the stand-in camera
// (ProcessCameraProvider) delivers frames to its analyzer on the analyzer's executor.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor(val targetRotation: Int) : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands a frame to the analyzer; false when none is set. */
    fun deliver(frame: ImageProxy): Boolean {
        val target = analyzer ?: return false
        executor!!.execute { target.analyze(frame) }
        return true
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var rotation = 0

        /** Frames come upright from the stand-in camera, so there is nothing to rotate. */
        fun setOutputImageRotationEnabled(enabled: Boolean) = this
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun build() = ImageAnalysis(rotation)
    }
}
