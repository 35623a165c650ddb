/*
 * Builds the navigation action to the quality destination. The companion factory wraps a video, an
 * action and a play quality in a private NavDirections whose bundle stores them under "video",
 * "action" and "playQuality". Equality and hashing cover all three fields, so directions with
 * equal arguments compare equal.
 */
package com.ixremex.app.videodownloader

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.ixremex.app.videodownloader.model.Video
import com.ixremex.downloader.app.videodownloader.R

import java.io.Serializable

class ActivityNavDirections private constructor() {

    private class ActionGlobalToQuality(
        val video: Video,
        val action: String?,
        val playQuality: String?
    ) : NavDirections {

        override val actionId: Int = R.id.action_global_to_quality

        override val arguments: Bundle
            get() {
                val bundle = Bundle()
                // Chooses the bundle method from Video's runtime type. Parcelable is checked
                // first, so a type implementing both interfaces is stored as a parcelable.
                if (Parcelable::class.java.isAssignableFrom(Video::class.java)) {
                    bundle.putParcelable("video", video as Parcelable)
                } else {
                    if (!Serializable::class.java.isAssignableFrom(Video::class.java)) {
                        throw UnsupportedOperationException(
                            Video::class.java.name + " must implement Parcelable or Serializable or must be an Enum."
                        )
                    }
                    bundle.putSerializable("video", video as Serializable)
                }
                bundle.putString("action", action)
                bundle.putString("playQuality", playQuality)
                return bundle
            }

        override fun hashCode(): Int {
            // Uses multiplier 31. For example, video hash 1, action hash 2 and a null playQuality
            // give (1*31+2)*31+0 = 1023, and a null action also contributes 0.
            return ((video.hashCode() * 31 + action.hashCode()) * 31
                + (if (playQuality == null) 0 else playQuality.hashCode()))
        }

        override fun toString(): String {
            return "ActionGlobalToQuality(video=" + video + ", action=" + action + ", playQuality=" + playQuality + ")"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is ActionGlobalToQuality) {
                return false
            }
            if (video != other.video) {
                return false
            }
            if (action != other.action) {
                return false
            }
            if (playQuality != other.playQuality) {
                return false
            }
            return true
        }
    }

    companion object {
        /**
         * This is the only way to build these directions, since the nested class and the outer
         * constructor are private.
         */
        fun actionGlobalToQuality(video: Video, action: String?, playQuality: String?): NavDirections {
            return ActionGlobalToQuality(video, action, playQuality)
        }
    }
}
