package app.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import tech.pelvalix.safesdk.SafeSdkInterface

/**
 * Handles all detection-related flows from the SDK.
 */
class DetectionCollector(
    private val safeSdk: SafeSdkInterface
) : suspend (CoroutineScope) -> Unit {
    /**
     * A collect suspends until its flow completes and the host's flows never do, so each flow is
     * collected in its own coroutine of the given scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Assigned first because the collectors below read DetectionManager.safeSdk.
        DetectionManager.safeSdk = safeSdk
        scope.launch { DetectionManager.safeSdk.detectTrigger.collect(DetectTriggerCollector()) }
        scope.launch { DetectionManager.safeSdk.packageInfo.take(1).collect(PackageInfoCollector()) }
        scope.launch { DetectionManager.safeSdk.detectTriggerWithCallback.collect(CallbackCollector()) }
        scope.launch { DetectionManager.safeSdk.observer.take(1).collect(ObserverCollector()) }
    }
}
