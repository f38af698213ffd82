/*
 * Robolectric tests of the SDK started as Android would start it: content providers set up the
 * singletons, activity callbacks and broadcasts run the detection operations, the host app's input
 * arrives through SafeSdkManager's flows, and WorkManager jobs register the device and send stored
 * checks to a MockWebServer. OPERATION_TYPES is the default operation list in run order, every
 * Type but TAMPER, which packageInfo adds later. Most tests begin with Host.start and read
 * DetectionManager's shared state, so a step that replaces an operation or clears detections
 * changes what later steps of that test see.
 */
package tech.pelvalix

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.work.WorkInfo
import app.lifecycle.AppHolder
import app.lifecycle.DetectionManager
import app.lifecycle.PackageListSender
import app.lifecycle2.ActivityLifecycleDispatcher
import app.lifecycle2.ActivityTracker
import app.lifecycle2.LifecycleState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.pelvalix.Host.app
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.common.Result
import tech.pelvalix.core.RegisterHWWorker
import tech.pelvalix.core.SyncDetectionWorker
import tech.pelvalix.core.provider.AppContextProvider
import tech.pelvalix.core.provider.LastActivityProvider
import tech.pelvalix.core.provider.SafeSdkInitializer
import tech.pelvalix.detections.appclone.InternalBroadcastReceiver
import tech.pelvalix.safesdk.SafeSdkManager
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.DetectionObserver
import tech.pelvalix.shared.Type

// The SDK's singletons start once a process, so each class runs in a JVM of its own (see pom.xml).

val OPERATION_TYPES = Type.values().toList() - Type.TAMPER

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /** Host.start, which the other tests use, takes the manifest's order; Android may take another. */
    @Test
    fun startsThroughTheProvidersInEitherOrder() {
        // The initializer and activity provider come first; until AppContextProvider is created
        // the application holder stays null, while two lifecycle callbacks are already registered.
        Host.create(SafeSdkInitializer())
        Host.create(LastActivityProvider())
        assertNull(AppHolder.application)
        assertEquals(2, ActivityLifecycleDispatcher.callbacks.size)
        Host.create(AppContextProvider())
        // Idling the main looper runs the start-up work the providers posted, which the assertions
        // below depend on.
        Host.idle()
        assertSame(app, DetectionManager.context)
        assertSame(SafeSdkManager, DetectionManager.safeSdk)
        // Operations run in enum order, without TAMPER.
        assertEquals(OPERATION_TYPES, DetectionManager.operations.map { it.type })
        val receiver = ComponentName(app, InternalBroadcastReceiver::class.java)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        // The registration worker is only expected to be enqueued; this test never calls
        // Host.connect, unlike runWork, which connects until the work finishes.
        assertEquals(WorkInfo.State.ENQUEUED, Host.workState(RegisterHWWorker::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION_ERROR")
class ActivityTrackerTest {
    @Test
    fun tracksTheActivityLifecycle() {
        Host.create(AppContextProvider())
        // No SafeSdkInitializer: these two providers are enough for ActivityTracker to see
        // activities.
        Host.create(LastActivityProvider())
        val events = mutableListOf<String>()
        ActivityTracker.createdListeners.add { events += "create" }
        ActivityTracker.resumedListeners.add { events += "resume" }
        ActivityTracker.stoppedListeners.add { events += "stop" }
        ActivityTracker.destroyedListeners.add { events += "destroy" }
        // setup drives create, start and resume; pause has no listener here, so it leaves no entry
        // in events.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The current activity is held in a reference, unwrapped with get, and must be the very
        // activity just resumed.
        assertSame(activity.get(), ActivityTracker.currentActivityChannel.valueOrNull?.get())
        activity.pause().stop().destroy()
        assertEquals(listOf("create", "resume", "stop", "destroy"), events)
        assertEquals(LifecycleState.DESTROY, ActivityTracker.stateChannel.valueOrNull?.state)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReceiverAndCallbacksTest {
    @Test
    fun resumedActivityAndBroadcastRunTheDetections() {
        Host.start()
        Robolectric.buildActivity(Activity::class.java).setup()
        Host.idle()
        // The resumed activity ran each default operation once, one detection per type in run
        // order.
        assertEquals(OPERATION_TYPES, DetectionManager.detections.map { it.type })
        // Cleared so the next assertion can only pass if the broadcast filled the list again.
        DetectionManager.detections.clear()
        InternalBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED))
        Host.idle()
        assertEquals(OPERATION_TYPES, DetectionManager.detections.map { it.type })
    }
}

@RunWith(RobolectricTestRunner::class)
class TriggerAndObserverTest {
    @Test
    fun triggerRunsDetectionsAndTellsTheObserverOfChanges() {
        Host.start()
        var rootRuns = 0
        // ROOT is first in the operation list, so this swaps in a counting fake with runtimeCheck
        // false.
        DetectionManager.operations[0] = object : DetectOperation {
            override val runtimeCheck = false
            override val type = Type.ROOT
            override fun invoke() = Detection(false, type, 0f).also { rootRuns++ }
        }
        val told = mutableListOf<List<Detection>>()
        // The observer is emitted before the trigger; Host.emit idles the looper for 100 ms so
        // each emission is handled before the next line.
        Host.emit(SafeSdkManager.observer, DetectionObserver { told += it.toList() })
        Host.emit(SafeSdkManager.detectTrigger, true)
        // Exactly one notification, equal to the detections after the first run.
        assertEquals(listOf(DetectionManager.detections.toList()), told)
        assertEquals(OPERATION_TYPES, told[0].map { it.type })
        // Checks are stored off the main thread, so the test polls until one exists per default
        // type.
        Host.until { Host.storedChecks().size == OPERATION_TYPES.size }
        assertEquals(WorkInfo.State.ENQUEUED, Host.workState(SyncDetectionWorker::class.java))

        // Nothing changed: the observer is not told, and ROOT, stored already, is not asked again.
        Host.emit(SafeSdkManager.detectTrigger, false)
        assertEquals(1, told.size)
        // The fake was called only in the first run.
        assertEquals(1, rootRuns)

        // A VPN comes up: still one entry per type, and the observer is told.
        Host.vpnUp()
        Host.emit(SafeSdkManager.detectTrigger, true)
        // The changed run still reports one detection per type, and only VPN is detected.
        assertEquals(OPERATION_TYPES.size, told[1].size)
        assertEquals(listOf(Type.VPN), told[1].filter { it.detected }.map { it.type })
    }
}

@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    @Test
    fun callbackGetsEveryRunsDetections() {
        Host.start()
        val runs = mutableListOf<List<Type>>()
        // Each emitted callback starts its own run and receives that run's detections, so two
        // emissions give two full lists.
        Host.emit(SafeSdkManager.detectTriggerWithCallback) { runs += it.map { d -> d.type } }
        Host.emit(SafeSdkManager.detectTriggerWithCallback) { runs += it.map { d -> d.type } }
        assertEquals(listOf(OPERATION_TYPES, OPERATION_TYPES), runs)

        // An operation that throws stops the run, and nothing reaches the thread's crash handler.
        val crashes = mutableListOf<Throwable>()
        // Catches anything the failing run would throw onto the test thread.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // runtimeCheck true makes the throwing fake run again.
        DetectionManager.operations[0] = object : DetectOperation {
            override val runtimeCheck = true
            override val type = Type.ROOT
            override fun invoke(): Detection = throw IllegalStateException()
        }
        Host.emit(SafeSdkManager.detectTriggerWithCallback) { runs += it.map { d -> d.type } }
        assertEquals(listOf<Throwable>(), crashes)
        // The callback was not called for the failed run.
        assertEquals(2, runs.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class PackageInfoTest {
    @Test
    fun packageInfoAddsTheTamperOperationBeforeTheLast() {
        Host.start()
        // The pair is the expected signature and the allowed installers, the two values
        // TamperOperation takes.
        Host.emit(SafeSdkManager.packageInfo, "c2lnbmF0dXJl" to listOf("com.android.vending"))
        assertEquals("c2lnbmF0dXJl", DetectionManager.packageInfo.signature)
        // The tamper operation goes in just before LOCATION_SPOOFING, the last default operation.
        assertEquals(listOf(Type.TAMPER, Type.LOCATION_SPOOFING), DetectionManager.operations.map { it.type }.takeLast(2))
        Host.emit(SafeSdkManager.detectTrigger, true)
        // At least one of TamperOperation's two checks fails for the test app with these values,
        // so TAMPER is detected.
        assertTrue(DetectionManager.detections.single { it.type == Type.TAMPER }.detected)
    }
}

@RunWith(RobolectricTestRunner::class)
class PackageListTest {
    @Test
    fun packageListIsStoredAsChecks() {
        Host.start()
        // The sender runs in a coroutine on the main scope; its stored checks keep the packages as
        // results in the given order.
        MainScope().launch { with(PackageListSender(listOf("com.example.chat", "com.example.bank"))) { invoke() } }
        Host.until { Host.storedChecks().isNotEmpty() }
        assertEquals(listOf("com.example.chat", "com.example.bank"), Host.storedChecks().map { it.result })
    }
}

/** The SDK pointed at a MockWebServer as its device server. */
abstract class ServerTest {
    val server = MockWebServer()

    @Before
    fun pointAtServer() {
        // Set before each test body, so the SDK started there sends to this server's /device/
        // path.
        System.setProperty("pelvalix.baseUrl", server.url("/device/").toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class RegistrationTest : ServerTest() {
    @Test
    fun registerWorkerKeepsTheIdTheServerGives() {
        // Queued before start-up, so the registration request finds a response whenever the worker
        // runs.
        server.enqueue(MockResponse().setBody("""{"id":"device-7"}"""))
        Host.start()
        // runWork keeps connecting a network until the worker reports a finished state.
        Host.runWork(RegisterHWWorker::class.java)
        assertEquals(WorkInfo.State.SUCCEEDED, Host.workState(RegisterHWWorker::class.java))
        assertEquals("/device/register", server.takeRequest().path)
        // The id from the response body is what the repository now returns.
        assertEquals(Result.Success("device-7"), runBlocking { DetectionManager.serviceProvider.deviceRepository.getID() })
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncTest : ServerTest() {
    @Test
    fun syncWorkerSendsEachCheckOnce() {
        // Two responses in order: the registration id, then an empty 200 for the checks.
        server.enqueue(MockResponse().setBody("""{"id":"device-7"}"""))
        server.enqueue(MockResponse())
        Host.start()
        Host.runWork(RegisterHWWorker::class.java)
        Host.emit(SafeSdkManager.detectTrigger, true)
        Host.until { Host.storedChecks().isNotEmpty() }
        Host.runWork(SyncDetectionWorker::class.java)
        assertEquals(WorkInfo.State.SUCCEEDED, Host.workState(SyncDetectionWorker::class.java))
        // The first recorded request is the registration; the second carries the checks.
        server.takeRequest()
        val sent = server.takeRequest()
        assertEquals("/device/checks", sent.path)
        // The checks are sent with the registered id, ROOT first as the first operation.
        assertTrue(sent.body.readUtf8().startsWith("""{"deviceId":"device-7","checks":[{"type":"ROOT""""))
        runBlocking { DetectionManager.serviceProvider.checkRepository.sendChecks() }
        // The sync already sent and removed the stored checks, so this extra send makes no request
        // and the count stays at two.
        assertEquals(2, server.requestCount)
    }
}
