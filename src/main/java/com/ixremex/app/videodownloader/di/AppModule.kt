/*
 * Wires the app's object graph for Hilt at three lifetimes: one PopupAdFlag and one InHouseAd per
 * process, a fresh list adapter on every fragment injection, and ad slots that live once per
 * activity. Qualifier annotations separate slots that share a type, so each of the two
 * NativeAdProvider and two InterstitialAdProvider instances reaches the right parameter of the
 * managers. Both managers receive the same activity-scoped slot objects, so either manager sees
 * state the other leaves on a slot.
 */
package com.ixremex.app.videodownloader.di

import android.app.Activity
import android.content.Context
import com.ixremex.app.videodownloader.ad.AdManagerImpl
import com.ixremex.app.videodownloader.ad.AdStateManagerImpl
import com.ixremex.app.videodownloader.ad.PopupAdFlag
import com.ixremex.app.videodownloader.ad.ui.ExitAdProvider
import com.ixremex.app.videodownloader.ad.ui.SearchAdProvider
import com.ixremex.app.videodownloader.ad.unit.InHouseAd
import com.ixremex.app.videodownloader.ad.unit.InterstitialAdProvider
import com.ixremex.app.videodownloader.ad.unit.NativeAdProvider
import com.ixremex.app.videodownloader.ad.unit.OpenAppAdProvider
import com.ixremex.app.videodownloader.adapter.DownloadAdapter
import com.ixremex.app.videodownloader.adapter.LibraryAdapter
import com.ixremex.app.videodownloader.adapter.QualityAdapter
import com.ixremex.app.videodownloader.adapter.QueueAdapter
import com.ixremex.app.videodownloader.adapter.SearchAdapter
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.downloader.app.videodownloader.R
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.scopes.ActivityScoped
import dagger.hilt.components.SingletonComponent
import javax.inject.Qualifier
import javax.inject.Singleton

/**
 * Separates the after-splash InterstitialAdProvider from the user-session one; both have the same
 * type, so without a qualifier Hilt reports a duplicate binding.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AfterSplashAdProvider

/**
 * Qualifier of the user-session interstitial; it must appear both on its provider and at every
 * injection point.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class UserSessionAdProvider

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * One flag per process, given to the interstitial and open-app providers of every activity, so
     * all of them read and write the same instance.
     */
    @Provides
    @Singleton
    fun providePopupAdFlag() = PopupAdFlag()

    /**
     * A single InHouseAd shared by every AdManagerImpl that the activities create.
     */
    @Provides
    @Singleton
    fun provideInHouseAd() = InHouseAd()
}

/** Each list screen gets its own adapter. */
@Module
@InstallIn(FragmentComponent::class)
object AdapterModule {
    /**
     * Unscoped: each injection builds a new adapter, so two fragments never hold the same adapter.
     */
    @Provides
    fun provideDownloadAdapter() = DownloadAdapter()

    @Provides
    fun provideLibraryAdapter() = LibraryAdapter()

    @Provides
    fun provideQualityAdapter() = QualityAdapter()

    /**
     * The queue adapter needs the player, so TubePlayer must be bound in a component that
     * FragmentComponent can reach.
     */
    @Provides
    fun provideQueueAdapter(tubePlayer: TubePlayer) = QueueAdapter(tubePlayer)

    @Provides
    fun provideSearchAdapter() = SearchAdapter()
}

/** The ad slots live as long as the activity that shows them; their unit ids are settings. */
@Module
@InstallIn(ActivityComponent::class)
object AdModule {
    /**
     * The unit id is read from string resources through the activity; the last argument is this
     * slot's label string.
     */
    @Provides
    @ActivityScoped
    @SearchAdProvider
    fun provideSearchAd(activity: Activity) =
        NativeAdProvider(activity, activity.getString(R.string.ad_unit_search), "SEARCH_AD")

    @Provides
    @ActivityScoped
    @ExitAdProvider
    fun provideExitAd(activity: Activity) =
        NativeAdProvider(activity, activity.getString(R.string.ad_unit_exit), "EXIT_AD")

    /**
     * Both interstitials get the same TubePlayer and the singleton PopupAdFlag; only their unit id
     * and label differ.
     */
    @Provides
    @ActivityScoped
    @AfterSplashAdProvider
    fun provideAfterSplashAd(activity: Activity, tubePlayer: TubePlayer, popupAdFlag: PopupAdFlag) =
        InterstitialAdProvider(activity, tubePlayer, popupAdFlag, activity.getString(R.string.ad_unit_after_splash), "AFTER_SPLASH_AD")

    @Provides
    @ActivityScoped
    @UserSessionAdProvider
    fun provideUserSessionAd(activity: Activity, tubePlayer: TubePlayer, popupAdFlag: PopupAdFlag) =
        InterstitialAdProvider(activity, tubePlayer, popupAdFlag, activity.getString(R.string.ad_unit_user_session), "USER_SESSION_AD")

    /**
     * The only OpenAppAdProvider, so it needs no qualifier; its unit id comes from
     * ad_unit_return_app.
     */
    @Provides
    @ActivityScoped
    fun provideOpenAppAd(activity: Activity, popupAdFlag: PopupAdFlag) =
        OpenAppAdProvider(activity, popupAdFlag, activity.getString(R.string.ad_unit_return_app))

    /**
     * Gets the same slot instances that AdManagerImpl gets below, because each slot provider is
     * activity-scoped; unscoped providers would hand it separate copies.
     */
    @Provides
    @ActivityScoped
    fun provideAdStateManager(
        @ApplicationContext context: Context,
        @SearchAdProvider searchAd: NativeAdProvider,
        @ExitAdProvider exitAd: NativeAdProvider,
        @AfterSplashAdProvider afterSplashAd: InterstitialAdProvider,
        @UserSessionAdProvider userSessionAd: InterstitialAdProvider,
        returnAppAd: OpenAppAdProvider
    ) = AdStateManagerImpl(context, searchAd, exitAd, afterSplashAd, userSessionAd, returnAppAd)

    /**
     * Takes the activity-scoped state manager, the five slots and the shared in-house ad; only the
     * slots hold the activity, while the managers get the application context.
     */
    @Provides
    @ActivityScoped
    fun provideAdManager(
        @ApplicationContext context: Context,
        adStateManager: AdStateManagerImpl,
        @SearchAdProvider searchAd: NativeAdProvider,
        @ExitAdProvider exitAd: NativeAdProvider,
        @AfterSplashAdProvider afterSplashAd: InterstitialAdProvider,
        @UserSessionAdProvider userSessionAd: InterstitialAdProvider,
        returnAppAd: OpenAppAdProvider,
        inHouseAd: InHouseAd
    ) = AdManagerImpl(context, adStateManager, searchAd, exitAd, afterSplashAd, userSessionAd, returnAppAd, inHouseAd)
}
