/*
 * A ContentProvider that tests register under the MediaStore authority, so the app's video
 * queries, updates and deletes reach an in-memory SQLite table. insert fills the title, folder,
 * date and _data path from the display name and relative path, and creates an empty file under
 * root, which addVideo then writes. A createDeleteRequest call only records its uris;
 * confirmDeletes later deletes those rows and their files.
 */
package com.ixremex.app.videodownloader.testing

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

/**
 * The device's media store for tests: videos in an in-memory table whose files live in a temp
 * folder; a delete request is only carried out when the test confirms it, as a user would.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    val root: File = Files.createTempDirectory("media").toFile()
    private val pendingDeletes = ArrayList<Uri>()

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT, " +
                "bucket_display_name TEXT, relative_path TEXT, duration INTEGER DEFAULT 0, mime_type TEXT, " +
                "date_added INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, _data TEXT)"
        )
        return true
    }

    /** Adds a device video of [bytes] in [folder], as the camera or another app would. */
    fun addVideo(name: String, folder: String, duration: Long, bytes: ByteArray = ByteArray(16)): Uri {
        val uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_display_name", name)
            put("relative_path", "Movies/$folder/")
            put("duration", duration)
        })!!
        file(uri)!!.writeBytes(bytes)
        return uri
    }

    /**
     * Null when no row has the uri's last segment as its id, as after a delete.
     */
    fun file(uri: Uri): File? = db.rawQuery("SELECT _data FROM video WHERE _id = ?", arrayOf(uri.lastPathSegment))
        .use { if (it.moveToFirst()) File(it.getString(0)) else null }

    /** The user accepts the last delete request. */
    fun confirmDeletes() {
        // Going through delete removes each file along with its row; clearing the list makes a
        // repeat call a no-op.
        pendingDeletes.forEach { delete(it, null, null) }
        pendingDeletes.clear()
    }

    /**
     * A numeric last segment narrows the query to that row: .../media/5 with "duration > 0"
     * becomes "_id = 5 AND (duration > 0)"; a collection uri passes the selection through.
     */
    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
        return "_id = $id" + (selection?.let { " AND ($it)" } ?: "")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query("video", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values)
        val name = row.getAsString("_display_name")
        val path = row.getAsString("relative_path") ?: "Movies/"
        // a.mp4 gets the title a; a name without a dot stays whole.
        row.put("title", row.getAsString("title") ?: name.substringBeforeLast('.'))
        // Movies/Camera/ gives the folder Camera; the default Movies/ gives Movies.
        row.put("bucket_display_name", path.trimEnd('/').substringAfterLast('/'))
        row.put("date_added", System.currentTimeMillis() / 1000)
        val file = File(root, path + name).apply { parentFile!!.mkdirs(); createNewFile() }
        row.put("_data", file.path)
        // The row id returned here is what file and where read back from the uri.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update("video", values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // Files go first because the _data paths are read from the rows while they are still
        // present.
        query(uri, arrayOf("_data"), selection, args, null).use { while (it.moveToNext()) File(it.getString(0)).delete() }
        return db.delete("video", where(uri, selection), args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "video/mp4"

    @Suppress("DEPRECATION")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        // MediaStore.createDeleteRequest sends its uris as ClipData items.
        extras?.getParcelable<ClipData>("clip_data")?.let { clip -> (0 until clip.itemCount).forEach { pendingDeletes.add(clip.getItemAt(it).uri) } }
        // LibraryTest does not launch this intent; it calls confirmDeletes and dispatches
        // RESULT_OK itself.
        val intent = PendingIntent.getActivity(context, 0, Intent("confirm_delete"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", intent) }
    }
}
