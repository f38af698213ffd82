/*
 * Registers a device through the repository when no ID lookup succeeds, or on every call that
 * forces an update. execute reads the stored ID first, then either reports success or delegates to
 * registerDevice, which reduces the repository's outcome to Result<Unit>.
 */
package app.usecase

import kotlinx.coroutines.CoroutineDispatcher
import tech.pelvalix.common.Result
import tech.pelvalix.common.models.Device
import tech.pelvalix.common.succeeded
import tech.pelvalix.data.repository.DeviceRepository

class RegisterHardwareUseCase(
    val repository: DeviceRepository,
    ioDispatcher: CoroutineDispatcher
) : UseCase<RegisterHardwareUseCase.RegisterHardwareParameters, Unit>(ioDispatcher) {

    data class RegisterHardwareParameters(val forceUpdate: Boolean, val device: Device)

    override suspend fun execute(parameters: RegisterHardwareParameters): Result<Unit> {
        val result = repository.getID()

        // A forced update registers again even when an ID is already stored
        if (parameters.forceUpdate) return registerDevice(parameters.device)

        /**
         * A successful ID lookup means the device counts as registered, so nothing is sent.
         */
        if (result.succeeded) {
            return Result.Success(Unit)
        }
        return registerDevice(parameters.device)
    }

    suspend fun registerDevice(device: Device): Result<Unit> {
        val result = repository.registerDevice(device)
        // The success payload is dropped, so callers only see that registration worked.
        return if (result.succeeded)
            Result.Success(Unit)
        else
            result as Result.Error
    }
}
