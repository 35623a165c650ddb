/*
 * Each state is a singleton object with no data, so states are compared by identity and every slot
 * that posts a state shares the same instance.
 */
package com.ixremex.app.videodownloader.ad

/**
 * The step an ad slot is at; providers post these and [AdStateManagerImpl] schedules loads from them.
 */
abstract class AdState

object AdLoading : AdState()
object AdLoadSuccess : AdState()
object AdLoadFailed : AdState()
object AdMustRetry : AdState()
object AdMustEnqueue : AdState()
object AdWaitingNetwork : AdState()
object AdClicked : AdState()
object AdDisplayed : AdState()
object AdHidden : AdState()
object AdForceLoad : AdState()
object AdDisabled : AdState()
