/*
 * Room calls fromUri on write and toUri on read, and null passes through unchanged both ways.
 */
package com.ixremex.app.videodownloader.data.db

import android.net.Uri
import androidx.room.TypeConverter

/**
 * Stores [Uri] columns as their string form.
 */
class Converters {
    @TypeConverter
    fun fromUri(uri: Uri?): String? = uri?.toString()

    @TypeConverter
    fun toUri(value: String?): Uri? = value?.let { Uri.parse(it) }
}
