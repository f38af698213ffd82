package tech.pelvalix

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.pelvalix.core.provider.AppContextProvider
import tech.pelvalix.core.provider.LastActivityProvider
import tech.pelvalix.core.provider.SafeSdkInitializer

/**
 * Does what Android and the host app do for the SDK under Robolectric: creates the manifest's
 * providers, brings the network up and lets WorkManager's time pass.
 */
object Host {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun start() {
        // Normal permissions are granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        listOf(AppContextProvider(), LastActivityProvider(), SafeSdkInitializer()).forEach(::create)
        idle()
    }

    /**
     * As Android does, and Robolectric's own controller does not: the provider's context is the
     * Application.
     */
    fun create(provider: ContentProvider) =
        provider.attachInfo(app, app.packageManager.getProviderInfo(ComponentName(app, provider.javaClass), 0))

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Marks the active network validated, and tells WorkManager's network callbacks of it.
     */
    fun connect() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    /**
     * Runs the unique work until it finishes; WorkManager's delays go by real time.
     */
    fun runWork(name: String, seconds: Long = 40): WorkInfo.State? {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            connect()
            idle(500)
            val state = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
            if (state?.isFinished == true || System.currentTimeMillis() > deadline) return state
            Thread.sleep(100)
        }
    }
}
