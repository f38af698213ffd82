package app.lifecycle2

/**
 * Defines the lifecycle state of the activity.
 */
enum class LifecycleState {
    /**
     * Indicates that the activity is in created state.
     */
    CREATE,
    /**
     * Indicates that the activity is in started state.
     */
    START,
    /**
     * Indicates that the activity is in resumed state.
     */
    RESUME,
    /**
     * Indicates that the activity is in paused state.
     */
    PAUSE,
    /**
     * Indicates that the activity is in stopped state.
     */
    STOP,
    /**
     * Indicates that the activity is in destroyed state.
     */
    DESTROY
}
