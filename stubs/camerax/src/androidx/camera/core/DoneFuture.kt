// Part of the CameraX stand-in (CameraX itself needs a camera device, which this machine lacks):
// the ListenableFuture the stand-in returns. Its work is done before it is returned, so it is
// always complete, with a value or an error.
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class DoneFuture<V>(
    private val value: V,
    private val error: Throwable? = null
) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

    override fun cancel(mayInterruptIfRunning: Boolean) = false

    override fun isCancelled() = false

    override fun isDone() = true

    override fun get(): V {
        if (error != null) throw ExecutionException(error)
        return value
    }

    override fun get(timeout: Long, unit: TimeUnit): V = get()
}
