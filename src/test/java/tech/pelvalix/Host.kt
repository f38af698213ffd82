package tech.pelvalix

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.work.WorkManager
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.pelvalix.core.provider.AppContextProvider
import tech.pelvalix.core.provider.LastActivityProvider
import tech.pelvalix.core.provider.SafeSdkInitializer
import tech.pelvalix.data.db.OperationsDatabase

/**
 * Does Android's and the host app's part for the SDK under Robolectric.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The manifest's providers, in its order, once the install-time permissions are granted.
     */
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        listOf(AppContextProvider(), LastActivityProvider(), SafeSdkInitializer()).forEach(::create)
        idle()
    }

    /**
     * As Android, not Robolectric's controller, does it: the provider's context is the Application.
     */
    fun create(provider: ContentProvider) =
        provider.attachInfo(app, app.packageManager.getProviderInfo(ComponentName(app, provider.javaClass), 0))

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A network with internet, validated, and WorkManager's callbacks told of it.
     */
    fun connect() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /**
     * The active network runs over a VPN.
     */
    fun vpnUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun <T> emit(flow: MutableSharedFlow<T>, value: T) {
        MainScope().launch { flow.emit(value) }
        idle(100)
    }

    /**
     * Waits for what the SDK does off the main thread; WorkManager's delays go by real time.
     */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!condition() && System.currentTimeMillis() < deadline) idle(500).also { Thread.sleep(100) }
        assertTrue(condition())
    }

    fun runWork(name: Class<*>) =
        until { connect(); workState(name)?.isFinished == true }

    fun workState(name: Class<*>) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name.simpleName).get().lastOrNull()?.state

    fun storedChecks() = runBlocking(Dispatchers.IO) {
        OperationsDatabase.getDatabase(app).operationWithChecks().getUnsent().flatMap { it.checks }
    }
}
