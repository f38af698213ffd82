package app.lifecycle

import kotlinx.coroutines.flow.FlowCollector
import tech.pelvalix.shared.DetectionObserver

/**
 * Collects the detection observer from the SDK.
 */
class ObserverCollector : FlowCollector<DetectionObserver> {
    /**
     * Fed through take(1), so only the first observer emitted is stored.
     */
    override suspend fun emit(value: DetectionObserver) {
        DetectionManager.observer = value
    }
}
