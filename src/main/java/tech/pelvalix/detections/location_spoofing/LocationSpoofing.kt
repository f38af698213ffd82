/*
 * Reports spoofing when the location given by this package's LocationManager is flagged as mock;
 * no location counts as not detected.
 */
package tech.pelvalix.detections.location_spoofing

import android.content.Context
import android.location.Location
import android.os.Build
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * The last known location came from a mock provider.
 */
class LocationSpoofing(private val context: Context) : DetectOperation {
    override val runtimeCheck = true
    override val type = Type.LOCATION_SPOOFING

    @Suppress("DEPRECATION")
    override fun invoke(): Detection {
        val location: Location? = LocationManager(context).location
        // From API level S isMock is read; older levels only offer the deprecated
        // isFromMockProvider.
        val mock = location != null &&
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
        return detection(mock)
    }
}
