// Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo: the real frames come from
// a camera device, which this machine lacks; the stand-in's frames are FileImageProxy.
package androidx.camera.core

import android.media.Image
import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?

    /** Releases the frame, so the next one can be delivered. */
    override fun close()

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}
