/*
 * Sends checks through SendChecksUseCase as a WorkManager job, mapping a succeeded result to
 * success and any other result to retry.
 */
package tech.pelvalix.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.lifecycle.DetectionManager
import app.usecase.SendChecksUseCase
import kotlinx.coroutines.Dispatchers
import tech.pelvalix.common.succeeded

class SyncDetectionWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    lateinit var syncDetectionUseCase: SendChecksUseCase

    override suspend fun doWork(): Result {
        // This reads DetectionManager.serviceProvider on each run, so that must be set before this
        // worker starts.
        syncDetectionUseCase = SendChecksUseCase(
            DetectionManager.serviceProvider.checkRepository,
            Dispatchers.IO
        )
        val data = syncDetectionUseCase.executeSafely(Unit)
        if (data.succeeded) {
            return Result.success()
        }
        return Result.retry()
    }
}
