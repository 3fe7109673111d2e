// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: ML Kit's native decoder
// can't load on this machine; the stand-in BarcodeScanner fills this from a ZXing result.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode internal constructor(
    val rawValue: String?,
    val boundingBox: Rect?
) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
