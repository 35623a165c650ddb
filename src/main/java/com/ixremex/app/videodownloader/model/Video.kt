/*
 * Stores a video as a Room row keyed by id and passes it between screens as a Parcelable.
 */
package com.ixremex.app.videodownloader.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video of the video service, of the device's media store or of a download. [duration] is in
 * milliseconds; [url] is the watch url, or the content/file uri of an offline video.
 */
@Entity(tableName = "video")
data class Video(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val artist_url: String,
    val thumb: String,
    val duration: Long,
    val url: String
) : ListItem, Parcelable {
    override val itemType: Int get() = 0

    /**
     * The write order here must match the read order in createFromParcel; changing one without the
     * other shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(artist)
        parcel.writeString(artist_url)
        parcel.writeString(thumb)
        parcel.writeLong(duration)
        parcel.writeString(url)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Video> {
        /**
         * writeToParcel writes every string non-null, so these !! reads hold for parcels it
         * produced; duration is the only Long.
         */
        override fun createFromParcel(parcel: Parcel) = Video(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readLong(), parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
    }
}
