package tech.pelvalix.shared

/**
 * Told of the stored detections whenever a detection run changes them.
 */
fun interface DetectionObserver {
    fun onDetectionChanged(detections: List<Detection>)
}
