/*
 * Room generates these queries. Flow methods emit again whenever a table they read changes. The
 * plain list and count methods block the caller, and the suspend ones run on Room's own executor.
 */
package com.ixremex.app.videodownloader.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import kotlinx.coroutines.flow.Flow

/**
 * Downloads, alone or with their video.
 */
@Dao
interface DownloadDao {
    @Transaction
    @Query("SELECT * FROM download ORDER BY created_at DESC, id DESC")
    fun getAll(): Flow<List<DownloadAndVideo>>

    /** Downloads of the system DownloadManager that are still queued or running. */
    @Query("SELECT * FROM download WHERE download_id IS NOT NULL AND status IN (1, 2)")
    fun observeActiveSystemDownloads(): Flow<List<Download>>

    /** Blocking: call it off the main thread. */
    @Query("SELECT file_uri FROM download WHERE file_uri IS NOT NULL")
    fun getFileUris(): List<String>

    /** Blocking: call it off the main thread. */
    @Query("SELECT COUNT(*) FROM download WHERE status IN (1, 2)")
    fun countActive(): Int

    /**
     * Returns the new row's id.
     */
    @Insert
    suspend fun insert(download: Download): Long

    @Update
    suspend fun update(download: Download)

    @Delete
    suspend fun delete(download: Download)

    /**
     * Deletes every row with this uri, or none if no row matches.
     */
    @Query("DELETE FROM download WHERE file_uri = :fileUri")
    suspend fun deleteByFileUri(fileUri: String)

    /** Marks the app service's queued or running downloads as failed (none runs when the service starts). */
    @Query("UPDATE download SET status = 4 WHERE download_id IS NULL AND status IN (1, 2)")
    suspend fun failStaleServiceDownloads()
}
