// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: ML Kit's barcode decoder is
// native code that can't load on this machine, so the stand-in BarcodeScanner decodes with ZXing
// and reads the image's Y (luminance) plane from here.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val mediaImage: Image) {
    val width: Int = mediaImage.width
    val height: Int = mediaImage.height

    companion object {
        /**
         * Wraps a YUV_420_888 camera frame. QR decoding finds codes in any orientation, so the
         * stand-in does not turn the frame by [rotationDegrees].
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image)
    }
}
