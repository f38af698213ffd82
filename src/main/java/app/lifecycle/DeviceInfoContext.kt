/*
 * Wraps a Context to gather device and app facts in one place: camera count, total RAM, kernel
 * version, CPU cores, app version and helpers for manufacturer and location checks. Most values
 * are read once when the object is built, while cameraCount and ramSpace query a system service on
 * every access. Building it looks up this app's own package info, so construction fails if the
 * package manager cannot find it.
 */
package app.lifecycle

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import tech.pelvalix.common.models.manufacturer.AmazonFireDevice
import tech.pelvalix.common.models.manufacturer.GoogleServices
import tech.pelvalix.common.models.manufacturer.HuaweiDevice
import tech.pelvalix.detections.location_spoofing.LocationManager

/**
 * Context wrapper providing device-related information.
 */
class DeviceInfoContext(
    val context: Context
) : ContextWrapper(
    context
) {
    val cameraCount: Int get() {

        val cameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        return try {
            cameraManager.cameraIdList.size
        } catch (e: CameraAccessException) {
            // A camera access failure while listing cameras counts as zero cameras instead of
            // propagating to the caller.
            0
        }
    }
    val amazonFireDevice =
        AmazonFireDevice(this)
    val googleServices =
        GoogleServices(this)
    val huaweiDevice =
        HuaweiDevice(this)

    val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)

    val locationManager = LocationManager(context)

    val pelvalixVersion = "1.0.0"

    /**
     * A null versionName yields an empty string.
     */
    fun getAppVersion(): String = packageInfo.versionName.orEmpty()

    /**
     * Total RAM in bytes, as the activity manager reports it.
     */
    val ramSpace: String?
        get() = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { manager ->
            ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }.totalMem.toString()
        }

    /**
     * Empty when the os.version system property is unset.
     */
    val kernelVersion: String = System.getProperty("os.version").orEmpty()

    val cpuCoresCount: Int = Runtime.getRuntime().availableProcessors()
}
