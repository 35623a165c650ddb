/*
 * Resets the androidx.startup and ProcessLifecycleOwner singletons by reflection, then installs
 * the startup provider before TubeApp's own onCreate runs.
 */
package com.ixremex.app.videodownloader

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Robolectric runs this in place of [TubeApp] (its "Test" + application name rule). A device creates
 * the manifest's androidx.startup provider (ProcessLifecycleOwner's initializer) before the
 * application's onCreate; Robolectric does not, so it is created here, after the process-wide state
 * an earlier test left in the shared class loader is reset.
 */
class TestTubeApp : TubeApp() {
    override fun onCreate() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        // A null instance makes the provider below build a new AppInitializer.
        field(AppInitializer::class.java, "sInstance").set(null, null)
        val owner = ProcessLifecycleOwner.get()
        // Counters and flags are set as for a process that never started, with a fresh registry
        // for the owner.
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true, "registry" to LifecycleRegistry(owner))
            .forEach { (name, value) -> field(ProcessLifecycleOwner::class.java, name).set(owner, value) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
