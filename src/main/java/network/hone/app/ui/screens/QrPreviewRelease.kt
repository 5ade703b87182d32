/*
 * Acts as a camera preview effect's cleanup: on dispose it unbinds the given use cases from the
 * camera provider and shuts down the executor.
 */
package network.hone.app.ui.screens

import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

class QrPreviewRelease(
    private val scope: DisposableEffectScope,
    private val service: ExecutorService,
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val uses: List<UseCase>
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider is ready, and runCatching stops a failure there from
        // skipping the executor shutdown.
        runCatching { future.get().unbind(*uses.toTypedArray()) }
        service.shutdown()
    }
}
