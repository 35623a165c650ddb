/*
 * Drives background reloading for five ad providers. While the app process is in the foreground,
 * observers on each provider's state LiveData turn its state into a load, either at once or
 * delayed through a main-thread Handler. When the process goes to the background, those observers
 * are removed, pending loads are cancelled and each provider's enqueued flag is cleared. A
 * connectivity receiver moves ads that are waiting for network back to AdMustEnqueue.
 */
package com.ixremex.app.videodownloader.ad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner

import com.blankj.utilcode.util.NetworkUtils
import com.google.android.exoplayer2.util.Util
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.app.videodownloader.ad.unit.InterstitialAdProvider
import com.ixremex.app.videodownloader.ad.unit.NativeAdProvider
import com.ixremex.app.videodownloader.ad.unit.OpenAppAdProvider
import com.ixremex.app.videodownloader.ext.logD

class AdStateManagerImpl(
    private val appContext: Context,
    private val searchAd: NativeAdProvider,
    private val exitAd: NativeAdProvider,
    private val afterSplashAd: InterstitialAdProvider,
    private val userSessionAd: InterstitialAdProvider,
    private val returnAppAd: OpenAppAdProvider,
) : AdStateManager {


    /**
     * Receives lifecycle events from ProcessLifecycleOwner, so onResume and onPause follow the
     * whole app entering and leaving the foreground, not a single activity.
     */
    private val activityLifecycleListener = ActivityLifecycleListener()
    private val networkChangeReceiver = NetworkConnectivityBroadcastReceiver()
    /**
     * Every delayed load is posted here, so loads run on the main thread and a single
     * removeCallbacksAndMessages(null) in onPause cancels all of them.
     */
    private val adHandler = Handler(Looper.getMainLooper())

    /**
     * Detaches all five state observers. Observers added with observeForever are not tied to any
     * lifecycle, so in this code this is the only place they stop receiving states.
     */
    fun unregisterObserveAdState() {
        searchAd.state.removeObserver(searchAdStateObserver)
        afterSplashAd.state.removeObserver(afterSplashAdStateObserver)
        userSessionAd.state.removeObserver(userSessionAdStateObserver)
        returnAppAd.state.removeObserver(returnAdStateObserver)
        exitAd.state.removeObserver(exitAdStateObserver)
    }




    inner class ActivityLifecycleListener :DefaultLifecycleObserver{
        override fun onCreate(owner: LifecycleOwner) = Unit
        override fun onResume(owner: LifecycleOwner) {
            // observeForever delivers the current value right away if one is set, so a state
            // reached while the app was in the background is handled as soon as the app returns.
            searchAd.state.observeForever(searchAdStateObserver)
            afterSplashAd.state.observeForever(afterSplashAdStateObserver)
            userSessionAd.state.observeForever(userSessionAdStateObserver)
            returnAppAd.state.observeForever(returnAdStateObserver)
            exitAd.state.observeForever(exitAdStateObserver)
        }

        override fun onStart(owner: LifecycleOwner) {
            // Each time the process starts, shows the loaded return ad on the provider's stored
            // activity, provided the provider reports itself valid and its popup flag is enabled.
            if (returnAppAd.isValid() && returnAppAd.popupAdFlag.flagEnable) {
                returnAppAd.appOpenAd?.show(returnAppAd.activity)
            }
        }

        override fun onPause(owner: LifecycleOwner) {
            // Cancels queued loads and clears the flags together. Clearing only the flags would
            // let a pending runnable still load later. Cancelling only would leave the flags set,
            // so the guarded observers would ignore every state after the next resume.
            unregisterObserveAdState()
            adHandler.removeCallbacksAndMessages(null)
            searchAd.isEnqueuedLoadAction = false
            exitAd.isEnqueuedLoadAction = false
            afterSplashAd.isEnqueuedLoadAction = false
            userSessionAd.isEnqueuedLoadAction = false
            returnAppAd.isEnqueuedLoadAction = false
        }
        override fun onStop(owner: LifecycleOwner) = Unit
        override fun onDestroy(owner: LifecycleOwner) = Unit
    }

    /**
     * The isEnqueuedLoadAction guard keeps at most one pending load per ad, and any state that
     * arrives while a load is queued is ignored.
     */
    private val searchAdStateObserver = Observer<AdState> {
        if(!searchAd.isEnqueuedLoadAction) {
            when(it){
                is AdMustEnqueue->{
                    searchAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(searchAd.actionLoadAd,  8000)
                }
                is AdClicked->{
                    searchAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(searchAd.actionLoadAd, 8000)
                }
                is AdMustRetry->{
                    // retry counts minutes: retry = 3 gives 3 * 60000 = 180000 ms before the next
                    // load.
                    val retryTimeInMilli = searchAd.retry * 60000L
                    searchAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(searchAd.actionLoadAd, retryTimeInMilli)
                }
                is AdLoadFailed->{
                    searchAd.isEnqueuedLoadAction = true
                    // After a failed load, the next attempt waits a fixed 4 minutes, which is
                    // 240000 ms.
                    adHandler.postDelayed(searchAd.actionLoadAd, 4 * 60000L)
                }
                else->{
                }
            }
        }
    }

    /**
     * Has no enqueue guard and no delayed path. Only AdForceLoad triggers a load, immediately, and
     * every other state is ignored.
     */
    private val exitAdStateObserver = Observer<AdState>{
        //ignore retry load
        when(it){
            is AdForceLoad ->{
                exitAd.load()
            }
            else ->Unit
        }
    }

    /**
     * Works like the exit observer: only AdForceLoad loads, and it loads at once.
     */
    private val afterSplashAdStateObserver = Observer<AdState>{
        when(it){
            is AdForceLoad ->{
                afterSplashAd.load()
            }
            else ->Unit
        }
    }
    
    private val userSessionAdStateObserver = Observer<AdState>{
        if(!userSessionAd.isEnqueuedLoadAction) {
            when(it) {
                is AdMustEnqueue ->{
                    userSessionAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(userSessionAd.actionLoadAd,10_000)
                }
                is AdMustRetry ->{
                    val retryMinute = userSessionAd.retry * 60 * 1000L
                    userSessionAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(userSessionAd.actionLoadAd, retryMinute)
                }
                is AdForceLoad ->{
                    userSessionAd.load()
                }
                is AdLoadFailed->{
                    userSessionAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(userSessionAd.actionLoadAd, 4 * 60000L)
                }
                else ->Unit
            }
        }
    }
    private val returnAdStateObserver = Observer<AdState>{
        if(!returnAppAd.isEnqueuedLoadAction) {
            when(it) {
                is AdMustEnqueue ->{

                    // delay_return_app is in seconds, and zero or a negative value falls back to
                    // 120. For example, the fallback gives 120 * 1000 = 120000 ms, and a remote
                    // value of 30 gives 30000 ms.
                    val delayMillis = Firebase.remoteConfig.getLong("delay_return_app").takeIf{l->l > 0 } ?: 120L
                    val finalDelay = delayMillis * 1000
                    returnAppAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(returnAppAd.actionLoadAd,finalDelay)
                }
                is AdMustRetry ->{
                    val retryMinute = returnAppAd.retry * 60 * 1000L
                    returnAppAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(returnAppAd.actionLoadAd, retryMinute)
                }
                is AdLoadFailed->{
                    returnAppAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(returnAppAd.actionLoadAd, 4 * 60000L)
                }
                is AdHidden ->{
                    val delayMillis = Firebase.remoteConfig.getLong("delay_return_app").takeIf{l->l > 0 } ?: 120L
                    val finalDelay = delayMillis * 1000
                    returnAppAd.isEnqueuedLoadAction = true
                    adHandler.postDelayed(returnAppAd.actionLoadAd,finalDelay)
                }
                else ->Unit
            }
        }
    }

    /**
     * Init Condition
     */


    init {
        // addObserver replays lifecycle events up to the current state straight away, so this init
        // must stay after the observer properties. If it came earlier, onResume could run while
        // those properties are still null.
        ProcessLifecycleOwner.get().lifecycle.addObserver(activityLifecycleListener)
        // Listens for CONNECTIVITY_ACTION through ExoPlayer's Util helper, which registers the
        // receiver as not exported.
        Util.registerReceiverNotExported(appContext,networkChangeReceiver,IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    inner class NetworkConnectivityBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast checks the current connection instead of reading the intent, so any
            // change that leaves the device connected recovers the waiting ads.
            val isConnected = NetworkUtils.isConnected()
            if(isConnected) {
                "Network".logD("network connected")
                // Only the search, user-session and return ads are moved out of AdWaitingNetwork
                // here. The exit and after-splash ads are not checked.
                if(searchAd.state.value == AdWaitingNetwork) {
                    "AdStateManager".logD("network connected, enqueued SEARCH AD")
                    searchAd.changeState(AdMustEnqueue)
                }
                if(userSessionAd.state.value == AdWaitingNetwork) {
                    "AdStateManager".logD("network connected, enqueued USER SESSION AD")
                    userSessionAd.changeState(AdMustEnqueue)
                }
                if(returnAppAd.state.value == AdWaitingNetwork) {
                    "AdStateManager".logD("network connected, enqueued RETURN AD")
                    returnAppAd.changeState(AdMustEnqueue)
                }
            }else{
                "Network".logD("network disconnected")
            }
        }
    }


}
