// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions: ML Kit's native
// decoder can't load on this machine; the stand-in scanner reads the formats asked for here.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats = setOf(format) + moreFormats.toSet()
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}
