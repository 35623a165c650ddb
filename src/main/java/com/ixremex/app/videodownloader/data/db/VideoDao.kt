/*
 * A conflicting insert replaces the old row instead of failing. getById returns null when no row
 * matches.
 */
package com.ixremex.app.videodownloader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixremex.app.videodownloader.model.Video

/**
 * Videos that have, or had, a download.
 */
@Dao
interface VideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(video: Video)

    @Query("SELECT * FROM video WHERE id = :id")
    suspend fun getById(id: String): Video?
}
