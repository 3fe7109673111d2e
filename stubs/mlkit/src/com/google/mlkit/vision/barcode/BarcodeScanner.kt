// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: ML Kit's native decoder
// can't load on this machine, so this decodes QR codes (the only format it knows) with ZXing from
// the image's Y plane, and answers with the real Play Services Task.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.ceil
import kotlin.math.floor

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /**
     * Decodes [image] on the calling thread; the task is complete when returned. No code in the
     * frame gives an empty list.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(if (Barcode.FORMAT_QR_CODE in options.formats) decodeQr(image) else emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun decodeQr(image: InputImage): List<Barcode> {
        val width = image.width
        val height = image.height
        // Plane 0 is Y; it is copied into packed rows, one byte per pixel, as ZXing reads it.
        val plane = image.mediaImage.planes[0]
        val buffer = plane.buffer.duplicate()
        val luma = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                luma[y * width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
        }
        val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
        val result = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            // No code found, or one that could not be read: nothing decoded in this frame.
            return emptyList()
        }
        // The box around the points ZXing reports (the finder pattern centres).
        val points = result.resultPoints.orEmpty().filterNotNull()
        val box = if (points.isEmpty()) null else Rect(
            floor(points.minOf { it.x }).toInt(),
            floor(points.minOf { it.y }).toInt(),
            ceil(points.maxOf { it.x }).toInt(),
            ceil(points.maxOf { it.y }).toInt()
        )
        return listOf(Barcode(result.text, box))
    }
}
