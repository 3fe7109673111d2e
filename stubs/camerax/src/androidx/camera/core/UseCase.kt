// Stand-in for CameraX's androidx.camera.core.UseCase: the real CameraX needs a camera device,
// which this machine lacks. Only what the app binds is here.
package androidx.camera.core

/** What ProcessCameraProvider.bindToLifecycle binds: a [Preview] or an [ImageAnalysis]. */
abstract class UseCase internal constructor()
