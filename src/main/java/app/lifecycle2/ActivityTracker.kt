/*
 * Holds process-wide activity lifecycle state. It keeps one thread-safe listener queue per
 * lifecycle stage, plus two conflated broadcast channels that keep only their latest value: the
 * current activity and the latest state event. Each channel is also exposed as a Flow for
 * collectors. The activity is stored behind a WeakReference, so the tracker does not keep a
 * finished activity alive.
 */
package app.lifecycle2

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.asFlow

/**
 * tracker Object for tracking activity changes
 *
 */
@Suppress("DEPRECATION_ERROR")
internal object ActivityTracker {
    internal val createdListeners = ConcurrentLinkedQueue<ActivityCreatedCallback>()
    internal val resumedListeners = ConcurrentLinkedQueue<ActivityResumedCallback>()
    internal val pausedListeners = ConcurrentLinkedQueue<ActivityPausedCallback>()
    internal val stoppedListeners = ConcurrentLinkedQueue<ActivityStoppedCallback>()
    internal val startedListeners = ConcurrentLinkedQueue<ActivityStartedCallback>()
    internal val destroyedListeners = ConcurrentLinkedQueue<ActivityDestroyedCallback>()

    /**
     * Conflated, so a late subscriber receives only the most recent activity, not earlier ones.
     */
    internal val currentActivityChannel = ConflatedBroadcastChannel<WeakReference<Activity>>()
    internal val currentActivity = currentActivityChannel.asFlow()
    /**
     * Event that notifies when activity state changes.
     */
    val stateChannel = ConflatedBroadcastChannel<ActivityStateEvent>()

    /**
     * Flow view of [stateChannel].
     */
    internal val stateFlow = stateChannel.asFlow()

    /**
     * A null activity is ignored. The channel is offered a new reference only when the activity
     * differs from the one currently referenced, so repeated calls for the same activity emit
     * nothing. A cleared reference compares as null and gets replaced.
     */
    internal fun updateCurrentActivity(activity: Activity?) {
        activity?.let {
            if (currentActivityChannel.valueOrNull?.get() != activity) {
                currentActivityChannel.offer(WeakReference(activity))
            }
        }
    }
}
