/*
 * Base class for providers that serve no data. Insert, query, update, delete and getType all
 * throw. Subclasses still have to supply onCreate, which ContentProvider leaves abstract.
 */
package app.lifecycle2

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Simplifies the process of implementing a stub content provision.
 */
abstract class StubContentProvider : ContentProvider() {
    /**
     * Any caller that reaches this provider through a ContentResolver gets an exception rather
     * than a null result.
     */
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
