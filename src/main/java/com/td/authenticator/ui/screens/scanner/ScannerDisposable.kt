package com.td.authenticator.ui.screens.scanner

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import java.util.concurrent.ExecutorService

// Releases the camera executor, pending callbacks and the invalid-QR hint job when the scanner leaves.
class ScannerDisposable(
    private val cameraExecutor: ExecutorService,
    private val mainHandler: Handler,
    private val invalidQrHintJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Queued tasks may still finish, but new ones are rejected.
        cameraExecutor.shutdown()
        // A null token removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null)
        val job = invalidQrHintJobDelegate.value
        // Null when no hint job is running.
        job?.cancel()
    }
}
