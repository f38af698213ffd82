package app.lifecycle2

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The event that indicates that an activity is in a different state.
 *
 * @param activity The activity in question.
 * @param state The new lifecycle state.
 */
class ActivityStateEvent(activity:Activity, val state: LifecycleState){
    /**
     * The activity in question.
     */
    val activity:WeakReference<Activity> = WeakReference(activity)
}
