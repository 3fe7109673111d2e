// Part of the CameraX stand-in (CameraX itself needs a camera device, which this machine lacks):
// one frame of the stand-in camera, in the YUV_420_888 layout a camera delivers. The Y plane holds
// the frame's luminance; the U and V planes are neutral (128), as the source is read as grey.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

internal class FileImageProxy(
    luma: ByteArray,
    override val width: Int,
    override val height: Int,
    private val onClose: () -> Unit
) : ImageProxy {
    private val closed = AtomicBoolean(false)

    override val planes: Array<ImageProxy.PlaneProxy> = run {
        val chromaWidth = (width + 1) / 2
        val chroma = ByteArray(chromaWidth * ((height + 1) / 2)) { 128.toByte() }
        arrayOf<ImageProxy.PlaneProxy>(
            FilePlane(luma, width),
            FilePlane(chroma, chromaWidth),
            FilePlane(chroma.copyOf(), chromaWidth)
        )
    }

    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override val image: Image = FileImage(this)

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}

/** A plane with one byte per pixel, rows packed one after another. */
private class FilePlane(bytes: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
    override val pixelStride = 1
    override val buffer: ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
}

/** The frame as the framework's android.media.Image, over the same planes. */
private class FileImage(private val proxy: ImageProxy) : Image() {
    private val timestamp = System.nanoTime()
    private val imagePlanes: Array<Image.Plane> = Array(proxy.planes.size) { MediaPlane(proxy.planes[it]) }

    init {
        // The framework's own members (crop rect and the like) check this flag.
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.YUV_420_888

    override fun getWidth() = proxy.width

    override fun getHeight() = proxy.height

    override fun getTimestamp() = timestamp

    // Hidden framework members: no transform, default scaling.
    override fun getTransform() = 0

    override fun getScalingMode() = 0

    override fun getPlanes() = imagePlanes

    override fun close() {
        mIsImageValid = false
        proxy.close()
    }
}

private class MediaPlane(private val plane: ImageProxy.PlaneProxy) : Image.Plane() {
    override fun getRowStride() = plane.rowStride

    override fun getPixelStride() = plane.pixelStride

    override fun getBuffer(): ByteBuffer = plane.buffer
}
