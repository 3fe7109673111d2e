// Stand-in for CameraX's androidx.camera.view.PreviewView: the real one shows a camera device's
// stream, which this machine lacks. This one shows the stand-in camera's grey frames in an
// ImageView, on black until the first frame.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType(internal val imageScale: ImageView.ScaleType) {
        FILL_CENTER(ImageView.ScaleType.CENTER_CROP),
        FIT_CENTER(ImageView.ScaleType.FIT_CENTER)
    }

    private val frameView = ImageView(context)

    /** Both modes draw through the same ImageView here. */
    var implementationMode = ImplementationMode.PERFORMANCE

    var scaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            frameView.scaleType = value.imageScale
        }

    val surfaceProvider = Preview.SurfaceProvider { frame -> post { frameView.setImageBitmap(frame) } }

    init {
        setBackgroundColor(Color.BLACK)
        frameView.scaleType = scaleType.imageScale
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
