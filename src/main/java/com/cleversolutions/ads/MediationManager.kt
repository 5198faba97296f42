/*
 * The app's handle on one manager. It turns ad types on and off and loads and shows the
 * interstitial and rewarded ads. It also owns the events that report agent status changes and
 * per-type load results. While lastPageAdContent is non-null, the Last Page Ad can stand in for
 * the networks.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.basement.CASEvent

interface MediationManager {
    val managerID: String
    val onStatusChanged: CASEvent<AdStatusListener>
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    var lastPageAdContent: LastPageAdContent?

    fun isDemoAdMode(): Boolean
    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enabled: Boolean)
    fun enableAppReturnAds(callback: AdCallback)
    fun disableAppReturnAds()
    fun skipNextAppReturnAds()
    fun isInterstitialReady(): Boolean
    fun isRewardedAdReady(): Boolean
    fun loadInterstitial()
    fun loadRewardedAd()
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun showRewardedAd(activity: Activity, callback: AdCallback?)
    fun isFullscreenAdVisible(): Boolean
}
