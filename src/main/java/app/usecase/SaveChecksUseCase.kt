/*
 * Saves the given list of checks through the checks repository on the base class dispatcher and
 * returns the repository's result unchanged.
 */
package app.usecase

import kotlinx.coroutines.CoroutineDispatcher
import tech.pelvalix.common.Result
import tech.pelvalix.data.repository.ChecksRepository

class SaveChecksUseCase(
    val repository: ChecksRepository,
    ioDispatcher: CoroutineDispatcher
) : UseCase<List<Any>, Any>(ioDispatcher) {

    override suspend fun execute(parameters: List<Any>): Result<Any> {
        return repository.saveChecks(parameters)
    }
}
