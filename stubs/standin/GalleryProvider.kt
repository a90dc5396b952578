// Stand-in for the system gallery, a host program that is not here: a small content provider for
// MediaStore's "media" authority. Rows and files are really kept, so a save can be read back. The
// start and the tests register it with Robolectric.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class GalleryProvider : ContentProvider() {
    private val rows = linkedMapOf<Long, Pair<Uri, ContentValues>>()
    private var next = 1L
    private val folder get() = File(context!!.filesDir, "gallery-stand-in").apply { mkdirs() }

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = uri to ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in rows) throw FileNotFoundException("$uri")
        val file = File(folder, "$id")
        if ('w' in mode) file.createNewFile()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.second.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        rows.remove(id) ?: return 0
        File(folder, "$id").delete()
        return 1
    }

    /** A row by its uri, or every row of a collection, with the columns asked for (all when none). */
    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        val chosen = rows.filter { (key, row) -> if (id >= 0) key == id else row.first == uri }.values.map { it.second }
        val columns = projection ?: chosen.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { chosen.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    @Synchronized
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.second?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** The file that holds a row's bytes. */
    fun file(uri: Uri) = File(folder, "${ContentUris.parseId(uri)}")
}
