/*
 * Turns each callback emitted by a flow into a coroutine launched on the main dispatcher of
 * DetectionManager's scope, which passes that callback to DetectionManager.runDetections.
 */
package app.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import tech.pelvalix.shared.Detection

/**
 * Handles callback invocation for detection results.
 */
class CallbackCollector : FlowCollector<(Collection<Detection>) -> Unit> {
    override suspend fun emit(value: (Collection<Detection>) -> Unit) {
        // The lock is held only while launching; launch returns at once, so the detection run
        // itself happens outside it.
        synchronized(DetectionManager) {
            DetectionManager.launch(Dispatchers.Main) {
                notifyCallback(value)
            }
        }
    }

    private fun notifyCallback(callback: (Collection<Detection>) -> Unit) {
        DetectionManager.runDetections(callback)
    }
}
