package app.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.take
import tech.pelvalix.safesdk.SafeSdkInterface

/**
 * Handles all detection-related flows from the SDK.
 */
class DetectionCollector(
    private val safeSdk: SafeSdkInterface
) {
    /**
     * Each collect suspends until its flow completes, so these steps run strictly in order and a
     * later one starts only after the earlier flow ends.
     */
    suspend operator fun CoroutineScope.invoke() {
        // Assigned first because the collectors below read DetectionManager.safeSdk.
        DetectionManager.safeSdk = safeSdk
        DetectionManager.safeSdk.detectTrigger.collect(DetectTriggerCollector())
        DetectionManager.safeSdk.packageInfo.take(1).collect(PackageInfoCollector())
        DetectionManager.safeSdk.detectTriggerWithCallback.collect(CallbackCollector())
        DetectionManager.safeSdk.observer.take(1).collect(ObserverCollector())
    }
}
