package com.ixremex.app.videodownloader.ad

/** The app's ad slots, as [AdManagerImpl] holds them. */
interface AdManager

/** Schedules the slots' loads, as [AdStateManagerImpl] does. */
interface AdStateManager
