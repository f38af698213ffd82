/*
 * Robolectric tests that take each detection operation from not detected to detected by changing
 * only the shadowed device state that operation reads, and that read DeviceInfoCollector before
 * and after a set of such changes. Every operation test, tamper included, goes through answers,
 * which asks the same operation instance before and after one change. The install and locate
 * helpers set up package and location state for both the operation tests and the device-info test.
 */
package tech.pelvalix

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.camera2.CameraManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Process
import android.os.UserManager
import android.util.Base64
import app.lifecycle.DeviceInfoCollector
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkInfo
import tech.pelvalix.Host.app
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.common.models.OS
import tech.pelvalix.detections.appclone.ClonedAppsOperation
import tech.pelvalix.detections.appclone.VirtualContainerOperation
import tech.pelvalix.detections.emulator.EmulatorOperation
import tech.pelvalix.detections.location_spoofing.LocationSpoofing
import tech.pelvalix.detections.mirroring.MirroringOperation
import tech.pelvalix.detections.multipleaccounts.MultipleAccountsOperation
import tech.pelvalix.detections.root.RootOperation
import tech.pelvalix.detections.tamper.TamperOperation
import tech.pelvalix.detections.vpn.VpnOperation

/**
 * Each operation answers clean on Robolectric's plain device and detected once the state it checks
 * is set; the device info follows the device's state.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DeviceTest {
    /**
     * A getter, so each use fetches the service from the current test's application; !! fails the
     * test if none is registered.
     */
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Asserts not detected, applies change once, then asserts detected on the same instance, so
     * the change must be the only thing that flips the answer.
     */
    private fun answers(operation: DetectOperation, change: () -> Unit) {
        assertEquals("clean", false, operation().detected)
        change()
        assertEquals("detected", true, operation().detected)
    }

    /**
     * Only the package name is set, which suits checks that look a package up by name.
     */
    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })

    /**
     * The permission is granted before the fix is pushed into the shadow LocationManager; mock
     * sets the Location's own flag, which LocationSpoofing reads.
     */
    private fun locate(mock: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location("gps").apply { latitude = 52.5; time = 1; isMock = mock }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * The installed package is one of RootOperation's ROOT_MANAGERS, so rooted turns true though
     * no su binary exists.
     */
    @Test
    fun root() = answers(RootOperation(app)) { install("com.topjohnwu.magisk") }

    @Test
    fun emulator() = answers(EmulatorOperation(app)) { ShadowBuild.setHardware("ranchu") }

    @Test
    fun clonedApps() = answers(ClonedAppsOperation(app)) { app.applicationInfo.dataDir = "/data/data/com.cloner/app_1" }

    @Test
    fun virtualContainer() = answers(VirtualContainerOperation(app)) {
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), "com.container.host")
    }

    @Test
    fun multipleAccounts() = answers(MultipleAccountsOperation(app)) {
        // One added profile makes userProfiles hold more than one entry, the size
        // MultipleAccountsOperation treats as detected.
        shadowOf(app.getSystemService(UserManager::class.java)).addProfile(0, 10, "work", 0)
    }

    /**
     * vpnUp gives the active network capabilities with TRANSPORT_VPN, the transport VpnOperation
     * checks.
     */
    @Test
    fun vpn() = answers(VpnOperation(app)) { Host.vpnUp() }

    /**
     * The added display makes displays.size exceed one.
     */
    @Test
    fun mirroring() = answers(MirroringOperation(app)) { ShadowDisplayManager.addDisplay("w480dp-h800dp") }

    @Test
    fun locationSpoofing() = answers(LocationSpoofing(app)) { locate(mock = true) }

    @Test
    fun tamper() {
        // Any bytes serve as the certificate; the expected signature is hashed and encoded exactly
        // as TamperOperation does, so only the installer decides the answer.
        val certificate = byteArrayOf(1, 2, 3)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)
        answers(TamperOperation(app, signature, listOf("com.android.vending"))) {
            // An installer outside stores makes foreignStore, and so tampered, true.
            app.packageManager.setInstallerPackageName(app.packageName, "com.sideloader")
        }
        // An unrelated signature with no store list: only the signature check runs, it matches no
        // hash of the installed certificate, so resigned is true.
        assertEquals(true, TamperOperation(app, "b3RoZXI=", emptyList())().detected)
    }

    @Test
    fun deviceInfoFollowsTheDevice() {
        // The collector is built again after the changes, since the later instance is expected to
        // see them.
        val before = DeviceInfoCollector(app).device
        assertEquals(OS("ANDROID", googleServicesAvailable = false, huaweiMobileServicesAvailable = false), before.os)
        assertEquals("NONE", before.connectionType)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // The manufacturer set here is expected back upper-cased as the OS name, and installing
        // the gms package flips googleServicesAvailable to true.
        ShadowBuild.setManufacturer("Amazon")
        install("com.google.android.gms")
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096 })
        locate(mock = false)

        val device = DeviceInfoCollector(app).device
        assertEquals("WIFI", device.connectionType)
        assertEquals(OS("AMAZON", googleServicesAvailable = true, huaweiMobileServicesAvailable = false), device.os)
        // Traced from the setup: capacity 64, one added camera, totalMem 4096 expected as the
        // string "4096", and latitude 52.5 from the non-mock fix; one list compares all four at
        // once.
        assertEquals(listOf(64, 1, "4096", 52.5), listOf(device.batteryStatus, device.camerasCount, device.ramMemory, device.location?.latitude))
        // Nothing sets the core count, so it is compared with the JVM's own value.
        assertEquals(Runtime.getRuntime().availableProcessors(), device.cpuCoresCount)
    }
}
