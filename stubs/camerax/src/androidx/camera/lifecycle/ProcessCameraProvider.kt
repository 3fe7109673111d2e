// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: the real one opens a
// camera device, which this machine lacks. The camera it binds is FileCamera, which plays the
// image file named by the system property camera.stub.image as camera frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DoneFuture
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private var camera: FileCamera? = null

    /** Stops the bound camera, so no more frames are delivered. */
    fun unbindAll() {
        camera?.stop()
        camera = null
    }

    /**
     * Binds [useCases] to the one stand-in camera, whatever [cameraSelector] says. The camera
     * delivers frames while [lifecycleOwner] is at least STARTED and stops when it is destroyed.
     * Binding again replaces the earlier binding.
     */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ): Camera {
        unbindAll()
        return FileCamera(lifecycleOwner, useCases.toList()).also { camera = it }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}
