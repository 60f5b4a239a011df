// Stand-in for androidx.core.content.FileProvider, which no registry here serves; written from
// this app's calls only. Shares files read-only under the roots named in the provider's
// android.support.FILE_PROVIDER_PATHS meta-data (cache-path, files-path, external-files-path).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("Read-only: $mode")
        return ParcelFileDescriptor.open(file(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String {
        val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
        return if (extension == "apk") "application/vnd.android.package-archive"
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = file(context!!, uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        private const val PATHS = "android.support.FILE_PROVIDER_PATHS"

        // content://<authority>/<root name>/<path below the root>; files outside every root are refused.
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path.startsWith(it.value.path + "/") }.maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        private fun file(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.firstOrNull()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
            if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val roots = HashMap<String, File>()
            context.resources.getXml(info.metaData.getInt(PATHS)).use { xml ->
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType != XmlPullParser.START_TAG) continue
                    val base = when (xml.name) {
                        "cache-path" -> context.cacheDir
                        "files-path" -> context.filesDir
                        "external-files-path" -> context.getExternalFilesDir(null)
                        else -> null
                    } ?: continue
                    roots[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path").orEmpty()).canonicalFile
                }
            }
            return roots
        }
    }
}
