package app.lifecycle

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects detection trigger events from the SDK.
 */
class DetectTriggerCollector : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored, so both true and false run the detections.
     */
    override suspend fun emit(value: Boolean) {
        DetectionManager.runDetections()
    }
}
