package app.lifecycle

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.di.ServiceContainer
import app.usecase.SaveChecksUseCase
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.common.PackageInfo
import tech.pelvalix.core.SyncDetectionWorker
import tech.pelvalix.detections.appclone.ClonedAppsOperation
import tech.pelvalix.detections.appclone.VirtualContainerOperation
import tech.pelvalix.detections.emulator.EmulatorOperation
import tech.pelvalix.detections.location_spoofing.LocationSpoofing
import tech.pelvalix.detections.mirroring.MirroringOperation
import tech.pelvalix.detections.multipleaccounts.MultipleAccountsOperation
import tech.pelvalix.detections.root.RootOperation
import tech.pelvalix.detections.vpn.VpnOperation
import tech.pelvalix.safesdk.SafeSdkInterface
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.DetectionObserver

/**
 * Process-wide singleton; context must be assigned before registerOperations or runDetections, or
 * the lateinit access throws.
 */
object DetectionManager : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = dispatcherContext

    /**
     * SupervisorJob keeps one failing child, such as a report, from cancelling the rest of the
     * scope; the handler takes a failed run's exception, so the run stops without crashing the app.
     */
    private val dispatcherContext =
        Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, _ -> }
    lateinit var serviceProvider: ServiceContainer
    lateinit var safeSdk: SafeSdkInterface
    val operations =  ArrayList<DetectOperation>()
    val detections = ArrayList<Detection>()
    lateinit var context: Context
    var packageInfo = PackageInfo.empty()
    /**
     * Created on first value access, which reads context, so context must be set by then.
     */
    val deviceInfoLazy = lazy { DeviceInfoCollector(context) }
    val deviceInfo by deviceInfoLazy
    var observer : DetectionObserver? = null

    /**
     *
     * Main method for initialize and running detections in PelvaLix
     *
     * @param callback - callback for updated values
     *                 By default whenever we run detections result will be checked for new values and will be sent to
     *                 [DetectionManager.observer]. In case when you want your own behaviour for handling lets say
     *                 logging of detected values in this case you can provide [callback] parameter
     * @see DetectionObserver
     * @see DetectionManager.observer
     */
    fun runDetections(
        callback: ((List<Detection>) -> Unit)? = null
    ) {
        // The lock only covers starting the coroutine; its body runs later on the main thread, so
        // two runs can still interleave at awaitAll.
        synchronized(this) {
            launch(Dispatchers.Main) {
                // Operations flagged runtimeCheck run every time; the rest run only until a
                // detection of their type is stored.
                val computed =
                    operations.filter { it.runtimeCheck || !detections.any { det -> det.type == it.type } }
                        .map { async { it.invoke() } }
                // If any operation throws, awaitAll rethrows and this run stops before storing,
                // notifying or scheduling sync.
                val results = computed.awaitAll()

                // Reporting runs on the Default scope and is not awaited.
                this@DetectionManager.launch {
                    reportDetections(results)
                }
                // A result counts as new when no stored entry equals it, so this depends on
                // Detection equality.
                val newValues = (if (detections.isEmpty()) results
                else results.filter { !detections.contains(it) })
                if (newValues.isNotEmpty()) {
                    //update stored detections if changed
                    if (detections.isEmpty()) detections.addAll(results)
                    else {
                        // Every stored entry of a changed type is dropped before the new one is
                        // appended, leaving one entry per type.
                        for (res in newValues) {
                            detections.removeAll { it.type == res.type }
                        }
                        detections.addAll(newValues)
                    }
                }

                //notify about detections
                if (callback != null) {
                    // A callback replaces the observer and gets the live list on every run, even
                    // when nothing changed.
                    callback.invoke(detections)
                } else {
                    if (newValues.isNotEmpty()) observer?.onDetectionChanged(detections)
                }

                // Sync needs a connection, waits 15 seconds and retries with linear backoff
                // starting at 10 seconds.
                val constraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                val syncWork = OneTimeWorkRequest.Builder(SyncDetectionWorker::class.java)
                    .setInitialDelay(15L, TimeUnit.SECONDS)
                    .addTag(SyncDetectionWorker::class.java.simpleName)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .build()
                // REPLACE cancels any pending sync, so runs three seconds apart collapse into one
                // sync 15 seconds after the last.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        SyncDetectionWorker::class.java.simpleName,
                        ExistingWorkPolicy.REPLACE,
                        syncWork
                    )

            }

        }
    }

    /**
     * Stores the results as checks, for SyncDetectionWorker to send.
     */
    private suspend fun reportDetections(results: List<Detection>) {
        SaveChecksUseCase(serviceProvider.checkRepository, Dispatchers.IO).executeSafely(results)
    }

    /**
     * Appends without clearing, so a second call runs every operation twice per pass.
     */
    internal fun registerOperations() {
        operations.addAll(
            listOf(
                RootOperation(context),
                EmulatorOperation(context),
                ClonedAppsOperation(context),
                VirtualContainerOperation(context),
                MultipleAccountsOperation(context),
                VpnOperation(context),
                MirroringOperation(context),
                LocationSpoofing(context),
            )
        )
    }
}
