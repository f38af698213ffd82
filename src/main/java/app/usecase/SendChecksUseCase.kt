/*
 * Sends checks through the checks repository on the base class dispatcher, taking no input and
 * returning the repository's result unchanged.
 */
package app.usecase

import kotlinx.coroutines.CoroutineDispatcher
import tech.pelvalix.common.Result
import tech.pelvalix.data.repository.ChecksRepository

class SendChecksUseCase(
    val repository: ChecksRepository,
    ioDispatcher: CoroutineDispatcher
) : UseCase<Unit, Any?>(ioDispatcher) {

    override suspend fun execute(parameters: Unit): Result<Any?> {
        return repository.sendChecks()
    }
}
