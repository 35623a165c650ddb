/*
 * Carries a folder between screens as a Parcelable; writeToParcel and createFromParcel must keep
 * the same field order: name, counter, thumb.
 */
package com.ixremex.app.videodownloader.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A media-store bucket: its name, how many videos it holds and one of them as thumb.
 */
data class Folder(val name: String, val counter: Int, val thumb: String?) : ListItem, Parcelable {
    override val itemType: Int get() = 5

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(counter)
        parcel.writeString(thumb)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Folder> {
        /**
         * name is always written non-null, so the !! holds for parcels this class wrote; thumb may
         * read back null.
         */
        override fun createFromParcel(parcel: Parcel) =
            Folder(parcel.readString()!!, parcel.readInt(), parcel.readString())

        override fun newArray(size: Int): Array<Folder?> = arrayOfNulls(size)
    }
}
