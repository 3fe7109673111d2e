// Part of the CameraX stand-in (CameraX itself needs a camera device, which this machine lacks):
// a camera whose scene is the image file named by the system property camera.stub.image
// (PNG or JPEG). Its luminance is the frame; zoom crops the centre of the image. Without the
// property, or with an unreadable file, there are no frames: a dark preview.
package androidx.camera.lifecycle

import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.DoneFuture
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

internal class FileCamera(
    private val lifecycleOwner: LifecycleOwner,
    useCases: List<UseCase>
) : Camera, CameraControl, CameraInfo {
    private val preview = useCases.filterIsInstance<Preview>().firstOrNull()
    private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    private val scene = readScene()

    @Volatile
    private var zoom = 1f
    /** Zoom of the frame last drawn on the preview; 0 before the first. */
    private var drawnZoom = 0f

    private val ticker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "camera-stand-in").apply { isDaemon = true }
    }

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val zoomState: LiveData<ZoomState> = MutableLiveData(ZoomState(MAX_ZOOM))

    init {
        if (scene != null) {
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) stop()
            })
            ticker.scheduleWithFixedDelay(::tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        if (ratio !in 1f..MAX_ZOOM) {
            return DoneFuture(null, IllegalArgumentException("Zoom ratio $ratio outside 1..$MAX_ZOOM"))
        }
        zoom = ratio
        return DoneFuture(null)
    }

    fun stop() {
        ticker.shutdownNow()
    }

    private fun tick() {
        val scene = scene ?: return
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        try {
            val z = zoom
            if (z != drawnZoom) {
                preview?.draw(scene.frame(z), scene.width, scene.height)
                drawnZoom = z
            }
            analysis?.offer(scene.width, scene.height) { scene.frame(z) }
        } catch (e: Exception) {
            // An exception would end the scheduled ticks, so it is logged and the next tick runs.
            Log.e(TAG, "Frame failed", e)
        }
    }

    /** The image's luminance, [width] x [height] bytes. */
    private class Scene(val width: Int, val height: Int, val luma: ByteArray) {
        /** The frame at [zoom]: the centre 1/zoom of the image, scaled back to full size. */
        fun frame(zoom: Float): ByteArray {
            if (zoom == 1f) return luma
            val left = (width - width / zoom) / 2
            val top = (height - height / zoom) / 2
            val out = ByteArray(width * height)
            for (y in 0 until height) {
                val row = (top + y / zoom).toInt() * width
                for (x in 0 until width) {
                    out[y * width + x] = luma[row + (left + x / zoom).toInt()]
                }
            }
            return out
        }
    }

    companion object {
        const val IMAGE_PROPERTY = "camera.stub.image"
        private const val TAG = "FileCamera"
        private const val FRAME_INTERVAL_MS = 200L
        private const val MAX_ZOOM = 8f

        private fun readScene(): Scene? {
            val path = System.getProperty(IMAGE_PROPERTY)
            if (path.isNullOrBlank()) return null
            val image = try {
                ImageIO.read(File(path))
            } catch (e: IOException) {
                null
            }
            if (image == null) {
                Log.w(TAG, "Cannot read $IMAGE_PROPERTY image $path; no frames")
                return null
            }
            val luma = ByteArray(image.width * image.height)
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    val argb = image.getRGB(x, y)
                    val alpha = argb ushr 24
                    val red = argb shr 16 and 0xFF
                    val green = argb shr 8 and 0xFF
                    val blue = argb and 0xFF
                    val lum = (299 * red + 587 * green + 114 * blue) / 1000
                    // Transparent pixels are taken as white paper behind the image.
                    luma[y * image.width + x] = ((lum * alpha + 255 * (255 - alpha)) / 255).toByte()
                }
            }
            return Scene(image.width, image.height, luma)
        }
    }
}
