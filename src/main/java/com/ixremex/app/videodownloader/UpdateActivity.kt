/*
 * Shows a screen that asks the user to update the app. The update button opens the store page for
 * a package name read from the Firebase Remote Config key "package", and the toolbar's navigation
 * button closes the screen.
 */
package com.ixremex.app.videodownloader

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import by.kirich1409.viewbindingdelegate.viewBinding

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.app.videodownloader.databinding.ActivityUpdateBinding
import com.ixremex.app.videodownloader.util.StoreUtils
import com.ixremex.downloader.app.videodownloader.R

class UpdateActivity : AppCompatActivity(R.layout.activity_update) {
    /**
     * Binds lazily to the view that AppCompatActivity inflates from the layout passed to its
     * constructor.
     */
    private val binding by viewBinding(ActivityUpdateBinding::bind)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.btnUpdate.setOnClickListener {
            // The package name is read when the button is clicked, so the currently activated
            // remote value is used.
            StoreUtils.openStoreWithPackage(this,Firebase.remoteConfig.getString("package"))
        }
        binding.toolBar.setNavigationOnClickListener {
            finish()
        }
    }
}
