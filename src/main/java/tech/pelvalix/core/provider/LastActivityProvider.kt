package tech.pelvalix.core.provider

import android.app.Application
import app.lifecycle.AppHolder
import app.lifecycle2.ActivityLifecycleDispatcher
import app.lifecycle2.ActivityTrackerCallbacks
import app.lifecycle2.StubContentProvider

class LastActivityProvider : StubContentProvider() {
    override fun onCreate(): Boolean {
        // Runs now if the application is already known, otherwise once it becomes available
        AppHolder.application?.run(LifecycleRegistrar) ?: run {
            // Queued callbacks are run by AppContextProvider.onCreate.
            ActivityLifecycleDispatcher.callbacks.add(LifecycleRegistrar)
        }
        return true
    }

    /**
     * Each invocation registers a new ActivityTrackerCallbacks, so it must run only once per
     * Application.
     */
    internal object LifecycleRegistrar: Function1<Application, Unit> {
        override fun invoke(app: Application) {
            app.registerActivityLifecycleCallbacks(ActivityTrackerCallbacks())
        }
    }
}
