// Stand-in for CameraX's Camera, CameraControl, CameraInfo and ZoomState: the real ones drive a
// camera device, which this machine lacks. Only the zoom members the scanner uses are here; the
// stand-in camera that implements them is androidx.camera.lifecycle.FileCamera.
package androidx.camera.core

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    /** Zooms the frames to [ratio]; the future fails if [ratio] is outside 1..maxZoomRatio. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
}

class ZoomState internal constructor(val maxZoomRatio: Float)
