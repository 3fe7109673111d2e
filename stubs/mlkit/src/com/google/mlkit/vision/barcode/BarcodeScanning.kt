// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: ML Kit's native decoder
// can't load on this machine, so the client it gives decodes with ZXing.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
