/*
 * Reports a VPN when the capabilities of the active network include the VPN transport.
 */
package tech.pelvalix.detections.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * The active network runs over a VPN transport.
 */
class VpnOperation(private val context: Context) : DetectOperation {
    override val runtimeCheck = true
    override val type = Type.VPN

    override fun invoke(): Detection {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When no capabilities come back the ?. call yields null, and == true turns that into
        // false, so a missing network reads as no VPN.
        val vpn = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        return detection(vpn)
    }
}
