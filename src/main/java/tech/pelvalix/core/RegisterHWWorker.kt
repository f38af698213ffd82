/*
 * Runs as a WorkManager job that registers the current device through RegisterHardwareUseCase with
 * a forced update. Each run builds the use case from DetectionManager's shared device repository
 * and reports success or retry to WorkManager.
 */
package tech.pelvalix.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.lifecycle.DetectionManager
import app.usecase.RegisterHardwareUseCase
import kotlinx.coroutines.Dispatchers
import tech.pelvalix.common.succeeded

internal class RegisterHWWorker(context: Context, workerParams: WorkerParameters):
    CoroutineWorker(context, workerParams) {

    lateinit var registerHardwareUseCase: RegisterHardwareUseCase

    override suspend fun doWork(): Result {
        // This is rebuilt on every run, so DetectionManager.serviceProvider must already be
        // assigned before the worker executes.
        registerHardwareUseCase = RegisterHardwareUseCase(
            DetectionManager.serviceProvider.deviceRepository,
            Dispatchers.IO
        )
        val params = RegisterHardwareUseCase.RegisterHardwareParameters(
            forceUpdate = true,
            device = DetectionManager.deviceInfo.device
        )
        val data = registerHardwareUseCase.executeSafely(params)
        if (data.succeeded) {
            return Result.success()
        }
        // Any result that is not succeeded yields retry rather than failure, so the job stays
        // scheduled under its backoff.
        return Result.retry()
    }
}
