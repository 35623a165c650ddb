/*
 * Carries a one-shot "video tapped" signal from the list screens to the home screen.
 */
package com.ixremex.app.videodownloader.player

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped link between the lists and the home screen: [showPlayer] tells HomeFragment,
 * through [mutableUserClickedVideo], that a video was tapped so it expands the player sheet.
 */
class PlayerSharedViewModel : ViewModel() {
    val mutableUserClickedVideo = MutableLiveData<Boolean>()

    fun showPlayer() {
        // postValue lets this be called from any thread; observers receive the latest value, true.
        mutableUserClickedVideo.postValue(true)
    }
}
