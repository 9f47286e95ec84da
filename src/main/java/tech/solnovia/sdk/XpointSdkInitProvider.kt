/*
 * A content provider whose only work is onCreate, which Android runs as the host app's process
 * starts, passing the application context to XpointSdk.use; its data methods return null or 0.
 */
package tech.solnovia.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** Started by Android with the host app: hands the app's context to the SDK. */
class XpointSdkInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The application context, not the provider's own, so the SDK keeps the app-wide context.
        XpointSdk.use(requireNotNull(context).applicationContext)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
