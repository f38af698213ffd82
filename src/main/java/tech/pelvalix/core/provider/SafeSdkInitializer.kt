/*
 * Sets up the SDK at startup by enabling InternalBroadcastReceiver, initializing WorkManager with
 * a default configuration, wiring DetectionManager's context and ServiceContainer, and queuing a
 * one-time hardware registration job. It then launches DetectionCollector on the main dispatcher
 * and registers analytics activity callbacks. The order matters because RegisterHWWorker reads
 * DetectionManager.serviceProvider, so the container is assigned before the job is enqueued.
 */
package tech.pelvalix.core.provider

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.annotation.Keep
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.di.ServiceContainer
import app.lifecycle.DetectionCollector
import app.lifecycle.DetectionManager
import app.lifecycle2.InitContentProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pelvalix.core.AnalyticsActivityLifecycleCallbacks
import tech.pelvalix.core.RegisterHWWorker
import tech.pelvalix.detections.appclone.InternalBroadcastReceiver
import tech.pelvalix.safesdk.SafeSdkManager
import java.util.concurrent.TimeUnit

@Keep
class SafeSdkInitializer : InitContentProvider() {
    private fun enableInternalBroadcastReceiver(app: Application) {
        app.packageManager.let { pm ->
            ComponentName(
                app.applicationContext,
                InternalBroadcastReceiver::class.java
            ).let {
                // DONT_KILL_APP keeps the process running while the component state changes.
                pm.setComponentEnabledSetting(
                    it,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }

    override fun initialize(): (Application) -> Unit = {
        enableInternalBroadcastReceiver(it)

        WorkManager.initialize(it, Configuration.Builder().build())
        DetectionManager.apply {
            this.context = it
            serviceProvider = ServiceContainer(it)
            // Inside this block, it names deviceInfo and shadows the Application, so the enqueue
            // below uses DetectionManager.context instead.
            this.deviceInfo.also {
                registerOperations()
                // The job needs a connected network, and its linear backoff grows the wait by 10
                // seconds per attempt, so a third attempt waits about 30 seconds.
                val request = OneTimeWorkRequest.Builder(RegisterHWWorker::class.java)
                    .addTag("RegisterHWWorker")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000L, TimeUnit.MILLISECONDS
                    )
                    .build()
                // KEEP leaves an existing unique RegisterHWWorker job in place, so repeated
                // startups don't queue duplicates.
                WorkManager.getInstance(DetectionManager.context)
                    .enqueueUniqueWork(
                        "RegisterHWWorker",
                        ExistingWorkPolicy.KEEP,
                        request
                    )
            }
            launch(Dispatchers.Main, block = DetectionCollector(SafeSdkManager))
        }

        it.registerActivityLifecycleCallbacks(AnalyticsActivityLifecycleCallbacks())
    }
}
