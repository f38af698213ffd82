package tech.pelvalix.detections.mirroring

import android.content.Context
import android.hardware.display.DisplayManager
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * A second display (cast, presentation or a screen recorder's virtual one) mirrors the screen.
 */
class MirroringOperation(private val context: Context) : DetectOperation {
    override val runtimeCheck = true
    override val type = Type.MIRRORING

    override fun invoke(): Detection {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val mirrored = displayManager.displays.size > 1
        return detection(mirrored)
    }
}
