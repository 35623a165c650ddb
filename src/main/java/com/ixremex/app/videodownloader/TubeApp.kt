/*
 * Initializes the utility library and Firebase, registers the Remote Config defaults and binds the
 * download service when the process starts. The service's binder is kept in a companion field.
 */
package com.ixremex.app.videodownloader

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.blankj.utilcode.util.Utils
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.app.videodownloader.download.DownloadService
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.HiltAndroidApp

/**
 * Sets up Firebase from the app's settings resources with the shipped Remote Config defaults, and
 * keeps the download service bound for the whole process.
 */
@HiltAndroidApp(Application::class)
open class TubeApp : Hilt_TubeApp() {

    private val downloadServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // as? leaves the field null if the service returns a binder of another type.
            downloadServiceBinder = service as? DownloadService.DownloadBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Called when the connection is lost, such as when the service's process dies, so
            // readers must handle null.
            downloadServiceBinder = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        // Initializes only when no app exists yet, so a second initialization is skipped.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        Firebase.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
        // through the connection callback, so it is still null when onCreate returns.
        bindService(Intent(this, DownloadService::class.java), downloadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    companion object {
        var downloadServiceBinder: DownloadService.DownloadBinder? = null
    }
}
