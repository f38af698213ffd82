package app.usecase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import tech.pelvalix.common.Result

/**
 * Base class for use cases
 *
 * The parameters ([P]) and the return type ([R]) are defined by the type parameters of this
 * class.
 *
 * @param <P> Type of the parameters, required to executeSafely this use case.
 * @param <R> Type of the return of this use case.
 */
abstract class UseCase<in P, R> (
    val coroutineDispatcher: CoroutineDispatcher
) {

    /**
     * Any thrown Exception, including cancellation, becomes Result.Error, so callers get a Result
     * instead of an exception.
     */
    suspend fun executeSafely(parameters: P): Result<R> {
        return try {
            withContext(coroutineDispatcher) {
                execute(parameters)
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Implementations may throw; executeSafely converts it.
     */
    abstract suspend fun execute(parameters: P): Result<R>
}
