/*
 * Base provider that runs app initialisation from ContentProvider.onCreate. Subclasses return an
 * Application-receiver function from initialize(). All data operations throw, so the provider
 * exists only for its creation hook.
 */
package app.lifecycle2

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.lifecycle.AppHolder

abstract class InitContentProvider: ContentProvider(){
    /**
     * Responsible for initialization.
     *
     * @return A function that gets invoked with the application once it is available.
     */
    abstract fun initialize():(Application.()->Unit)
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw Exception("unimplemented")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        throw Exception("unimplemented")
    }

    /**
     * If AppHolder already has the application, the init function runs immediately. Otherwise it
     * is added to ActivityLifecycleDispatcher.callbacks, which receives the application later.
     */
    override fun onCreate(): Boolean {
        initialize().let { init ->
            AppHolder.application?.let { init(it) } ?: ActivityLifecycleDispatcher.callbacks.add { init(it) }
        }

        // Returning true tells Android the provider loaded successfully.
        return true
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw Exception("unimplemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw Exception("unimplemented")
    }

    override fun getType(uri: Uri): String {
        throw Exception("unimplemented")
    }

}
