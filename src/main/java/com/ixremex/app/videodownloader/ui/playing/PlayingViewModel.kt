/*
 * Keeps whether the navigation bar was visible across recreations of the player screen.
 */
package com.ixremex.app.videodownloader.ui.playing

import androidx.lifecycle.ViewModel

/**
 * State of the player screen that outlives its views: [savedNavBarEnable] tells whether the
 * navigation bar was visible, so fullscreen hides and restores it only then.
 */
class PlayingViewModel : ViewModel() {
    var savedNavBarEnable = false
}
