package tech.pelvalix.safesdk

import kotlinx.coroutines.flow.MutableSharedFlow
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.DetectionObserver

/**
 * The host app's way in: it emits into these flows. Each keeps its latest value, so a value
 * emitted before start-up collects them still arrives.
 */
object SafeSdkManager : SafeSdkInterface {
    override val detectTrigger = MutableSharedFlow<Boolean>(replay = 1)
    override val packageInfo = MutableSharedFlow<Pair<String, List<String>>>(replay = 1)
    override val detectTriggerWithCallback = MutableSharedFlow<(Collection<Detection>) -> Unit>(replay = 1)
    override val observer = MutableSharedFlow<DetectionObserver>(replay = 1)
}
