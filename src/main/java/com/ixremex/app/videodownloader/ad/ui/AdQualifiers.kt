package com.ixremex.app.videodownloader.ad.ui

import javax.inject.Qualifier

/** The native ad shown above the search screen. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class SearchAdProvider

/** The native ad of the exit sheet. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ExitAdProvider
