package tech.pelvalix.safesdk

import kotlinx.coroutines.flow.Flow
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.DetectionObserver

/**
 * What the host app feeds the SDK with.
 */
interface SafeSdkInterface {
    val detectTrigger: Flow<Boolean>
    val packageInfo: Flow<Pair<String, List<String>>>
    val detectTriggerWithCallback: Flow<(Collection<Detection>) -> Unit>
    val observer: Flow<DetectionObserver>
}
