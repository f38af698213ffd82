/*
 * Stores the Application in AppHolder when the provider is created, then passes it to each
 * callback already queued in ActivityLifecycleDispatcher.
 */
package tech.pelvalix.core.provider

import android.app.Application
import app.lifecycle.AppHolder
import app.lifecycle2.ActivityLifecycleDispatcher
import app.lifecycle2.StubContentProvider

internal class AppContextProvider : StubContentProvider() {
    override fun onCreate(): Boolean {
        (context as? Application)?.let { app ->
            AppHolder.application = app
            ActivityLifecycleDispatcher.callbacks.forEach { it(app) }
        }
        return true
    }
}
