package com.td.authenticator.ui.screens.scanner

import androidx.camera.core.Camera
import kotlinx.coroutines.flow.FlowCollector

// Applies each emitted zoom ratio to the camera and reports it back.
class ZoomCollector(
    private val cam: Camera,
    private val onZoomRatioChanged: (Float) -> Unit,
) : FlowCollector<Float> {
    /**
     * The zoom future isn't awaited, so the callback gets the requested ratio even if CameraX
     * rejects it.
     */
    override suspend fun emit(value: Float) {
        cam.cameraControl.setZoomRatio(value)
        onZoomRatioChanged.invoke(value)
    }
}
