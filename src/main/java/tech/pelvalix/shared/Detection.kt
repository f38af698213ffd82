package tech.pelvalix.shared

/**
 * One operation's answer; compared by value, so a stored result equals a new one of the same
 * answer.
 */
data class Detection(
    val detected: Boolean,
    val type: Type,
    val confidence: Float
)
