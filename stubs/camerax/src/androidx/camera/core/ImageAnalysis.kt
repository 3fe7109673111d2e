// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: the real one takes frames from a
// camera device, which this machine lacks. Here the stand-in camera offers it frames made from an
// image file; it supports only what the scanner asks for (keep-only-latest, YUV_420_888).
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    /** True from handing a frame to the analyzer until that frame's ImageProxy.close(). */
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    /**
     * Hands a frame of [width] x [height] luminance bytes, made by [luma], to the analyzer on its
     * executor. Keep-only-latest: while an earlier frame is still open, the frame is dropped.
     */
    internal fun offer(width: Int, height: Int, luma: () -> ByteArray) {
        val (executor, analyzer) = target ?: return
        if (!busy.compareAndSet(false, true)) return
        val frame = FileImageProxy(luma(), width, height) { busy.set(false) }
        try {
            executor.execute { analyzer.analyze(frame) }
        } catch (e: RejectedExecutionException) {
            frame.close()
        }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = apply {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) {
                "Stand-in supports STRATEGY_KEEP_ONLY_LATEST only"
            }
        }

        fun setOutputImageFormat(outputImageFormat: Int): Builder = apply {
            require(outputImageFormat == OUTPUT_IMAGE_FORMAT_YUV_420_888) {
                "Stand-in supports OUTPUT_IMAGE_FORMAT_YUV_420_888 only"
            }
        }

        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
