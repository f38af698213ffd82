package app.lifecycle

import app.usecase.SaveChecksUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Saves the given list of packages through [SaveChecksUseCase] on the IO dispatcher.
 */
class PackageListSender(
    private val packages: List<String>
) {
    /**
     * A new use case is built on each call, so it always uses whatever repository DetectionManager
     * holds at that moment.
     */
    suspend operator fun CoroutineScope.invoke() {
        SaveChecksUseCase(
            DetectionManager.serviceProvider.checkRepository,
            Dispatchers.IO
        ).executeSafely(packages)
    }
}
