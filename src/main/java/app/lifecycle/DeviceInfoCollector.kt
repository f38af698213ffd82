/*
 * Builds one Device snapshot from a DeviceInfoContext that wraps the given context. The device
 * value is computed eagerly when the collector is constructed, so every system query (location,
 * connectivity, OS services, battery, local IP check) runs at that moment and is not refreshed
 * later. applicationInfo and sdkInfo are lazy and are built only on first access.
 */
package app.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import tech.pelvalix.common.checkIp
import tech.pelvalix.common.empty
import tech.pelvalix.common.models.ApplicationInfo
import tech.pelvalix.common.models.Device
import tech.pelvalix.common.models.OS
import tech.pelvalix.common.models.OSType
import tech.pelvalix.common.models.ProcessInfo
import tech.pelvalix.common.models.SdkInfo

class DeviceInfoCollector(context: Context) {

    val deviceInfoContext = DeviceInfoContext(context)
    private val applicationInfo: ApplicationInfo by lazy {
        ApplicationInfo(
            applicationId = deviceInfoContext.packageName,
            version = deviceInfoContext.getAppVersion(),
            installDate = deviceInfoContext.packageInfo.firstInstallTime,
            updateDate = deviceInfoContext.packageInfo.lastUpdateTime
        )
    }
    private val sdkInfo by lazy { SdkInfo(deviceInfoContext.pelvalixVersion) }

    val device = with(deviceInfoContext) {
        val deviceId = String.empty()
        val location = locationManager.location

        // Falls back to "NONE" when ACCESS_NETWORK_STATE is not granted, when there is no active
        // network, or when the network is neither Wi-Fi nor mobile, so other link types also
        // report "NONE".
        val connectionType: String =
            if (deviceInfoContext.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                val connMgr = deviceInfoContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connMgr.activeNetworkInfo
                if (networkInfo == null) {
                    "NONE"
                } else {
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI) "WIFI"
                    else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) "MOBILE"
                    else "NONE"
                }
            } else "NONE"

        // valueOf throws if OSType lacks the chosen name; when it succeeds, its name is the same
        // string, "AMAZON" or "ANDROID".
        val osType = if (amazonFireDevice.isFireDevice()) "AMAZON" else "ANDROID"
        val android = OS(
            OSType.valueOf(osType).name,
            googleServicesAvailable = googleServices.isAvailable(),
            huaweiMobileServicesAvailable = huaweiDevice.isHuaweiMobileServicesAvailable()
        )
        val batteryManager = deviceInfoContext.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as an integer percent, for example
        // 80 at 80 percent.
        val batteryStatus = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val runningProcesses = emptyList<ProcessInfo>()
        // Stores only a flag string derived from checkIp's boolean result, never the address
        // itself.
        val vpnIp = if (checkIp(deviceInfoContext.context)) "local_ip_detected" else "local_ip_not_detected"

        Device(
            deviceId,
            connectionType,
            runningProcesses,
            location,
            vpnIp,
            android,
            batteryStatus,
            cameraCount,
            ramSpace,
            kernelVersion,
            cpuCoresCount
        )
    }


}
