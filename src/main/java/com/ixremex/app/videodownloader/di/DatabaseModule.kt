/*
 * Builds the app's single Room database file and hands out its DAOs for injection. The DAOs are
 * unscoped, but each one always comes from the one singleton database.
 */
package com.ixremex.app.videodownloader.di

import android.content.Context
import androidx.room.Room
import com.ixremex.app.videodownloader.data.db.AppDatabase
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.data.db.VideoDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Provides the Room database and its DAOs.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Singleton, so every DAO shares one open database on the "tube.db" file; the builder is given
     * no migration options.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "tube.db").build()

    /**
     * A new provider call only asks the shared database for its DAO, so no extra connection is
     * opened.
     */
    @Provides
    fun provideVideoDao(database: AppDatabase): VideoDao = database.videoDao()

    @Provides
    fun provideDownloadDao(database: AppDatabase): DownloadDao = database.downloadDao()
}
