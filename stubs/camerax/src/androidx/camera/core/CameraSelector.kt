// Stand-in for CameraX's androidx.camera.core.CameraSelector: the stand-in camera
// (ProcessCameraProvider's) is the only camera, so a selector is just a token for it.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
