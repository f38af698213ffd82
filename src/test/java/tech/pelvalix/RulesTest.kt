/*
 * Tests of the registration rule and of executeSafely against a hand-written DeviceRepository,
 * plus DataSourcesTest, which runs the repositories from ServiceContainer against the
 * MockWebServer that ServerTest sets up. The use-case tests run on Dispatchers.Unconfined inside
 * runBlocking, so results are read synchronously. The data-source tests check that nothing is sent
 * without a connection and that stored checks survive a failed send until a later one succeeds.
 */
package tech.pelvalix

import app.di.ServiceContainer
import app.lifecycle.DeviceInfoCollector
import app.usecase.RegisterHardwareUseCase
import app.usecase.RegisterHardwareUseCase.RegisterHardwareParameters
import app.usecase.UseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelvalix.Host.app
import tech.pelvalix.common.Result
import tech.pelvalix.common.models.Device
import tech.pelvalix.common.models.OS
import tech.pelvalix.data.repository.DeviceRepository
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

class UseCaseTest {
    /**
     * A fixed device; its contents only need to reach the repository, which records it.
     */
    private val device = Device("", "WIFI", emptyList(), null, "", OS("ANDROID", true, false), 50, 1, null, "", 2)

    /** Answers the stored id, if any, and records each registration. */
    private class Repository(val storedId: String?, val answer: Result<String> = Result.Success("new")) : DeviceRepository {
        val registered = mutableListOf<Device>()
        // No stored id gives an Error, which the use case treats as no id and so registers, as the
        // test below shows.
        override suspend fun getID() = storedId?.let { Result.Success(it) } ?: Result.Error(NoSuchElementException())
        // The device is recorded before the preset answer is returned, so a failing answer still
        // counts as a registration.
        override suspend fun registerDevice(device: Device) = answer.also { registered += device }
    }

    private fun register(repository: Repository, forceUpdate: Boolean) = runBlocking {
        // Unconfined runs the use case on the calling thread, so runBlocking returns its result
        // directly.
        RegisterHardwareUseCase(repository, Dispatchers.Unconfined).executeSafely(RegisterHardwareParameters(forceUpdate, device))
    }

    /**
     * Traced cases: a stored id without force returns Success(Unit) and registers nothing; force
     * registers once; no id registers; a repository error comes back as the result.
     */
    @Test
    fun registersUnlessAnIdIsStoredOrAnUpdateIsForced() {
        val stored = Repository("kept")
        assertEquals(Result.Success(Unit), register(stored, forceUpdate = false))
        assertEquals(0, stored.registered.size)
        assertEquals(Result.Success(Unit), register(stored, forceUpdate = true))
        assertEquals(1, stored.registered.size)
        val unknown = Repository(null)
        register(unknown, forceUpdate = false)
        assertEquals(1, unknown.registered.size)
        val error = Result.Error(IllegalStateException("refused"))
        // The very Error the repository answered with is expected back, not wrapped or replaced.
        assertEquals(error, register(Repository(null, error), forceUpdate = false))
    }

    @Test
    fun executeSafelyTurnsAThrowIntoAnError() {
        val failure = IllegalArgumentException("bad item")
        val useCase = object : UseCase<Unit, Unit>(Dispatchers.Unconfined) {
            // The throw escapes execute; executeSafely must hand back an Error holding the same
            // exception object, which assertSame checks.
            override suspend fun execute(parameters: Unit): Result<Unit> = throw failure
        }
        assertSame(failure, (runBlocking { useCase.executeSafely(Unit) } as Result.Error).exception)
    }
}

@RunWith(RobolectricTestRunner::class)
class DataSourcesTest : ServerTest() {
    @Test
    fun withoutAConnectionNothingIsCalled() {
        // Host.connect is not called, so the repository returns an Error without reaching the
        // server.
        val result = runBlocking { ServiceContainer(app).deviceRepository.registerDevice(DeviceInfoCollector(app).device) }
        assertTrue(result is Result.Error)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun checksAreKeptWhenSendingFails() = runBlocking {
        Host.connect()
        val container = ServiceContainer(app)
        // Queued in call order: the registration gets an id, the first send a 500, the second an
        // empty 200.
        server.enqueue(MockResponse().setBody("""{"id":"device-7"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        container.deviceRepository.registerDevice(DeviceInfoCollector(app).device)
        // One detection and one package name, each stored as a check, hence two.
        container.checkRepository.saveChecks(listOf(Detection(true, Type.ROOT, 1f), "com.example.bank"))
        assertTrue(container.checkRepository.sendChecks() is Result.Error)
        // The failed send left both checks stored; the successful one removes them.
        assertEquals(2, Host.storedChecks().size)
        assertTrue(container.checkRepository.sendChecks() is Result.Success)
        assertEquals(0, Host.storedChecks().size)
    }
}
