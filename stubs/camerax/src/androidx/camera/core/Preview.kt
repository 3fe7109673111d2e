// Stand-in for CameraX's androidx.camera.core.Preview: the real one streams a camera device,
// which this machine lacks. Here the stand-in camera hands it grey frames to draw.
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {
    /** Where the frames are drawn (a PreviewView's). */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    /** Draws a luminance frame, [width] x [height] bytes, as a grey bitmap. */
    internal fun draw(luma: ByteArray, width: Int, height: Int) {
        val provider = surfaceProvider ?: return
        val pixels = IntArray(width * height) {
            val l = luma[it].toInt() and 0xFF
            (0xFF shl 24) or (l shl 16) or (l shl 8) or l
        }
        provider.onFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888))
    }

    class Builder {
        fun build() = Preview()
    }
}
