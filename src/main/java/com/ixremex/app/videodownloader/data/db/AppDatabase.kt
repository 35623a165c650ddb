/*
 * Room generates the implementation of this class and of both DAO methods. Converters lets Uri
 * fields be stored as text, and exportSchema false means no schema file is written.
 */
package com.ixremex.app.videodownloader.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.Video

/**
 * The app's database ("tube.db"): saved videos and their downloads.
 */
@Database(entities = [Video::class, Download::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao

    abstract fun downloadDao(): DownloadDao
}
