/*
 * An agent moves through a status cycle. load sets it loading, onAdLoaded makes it ready,
 * onAdFailedToLoad marks it failed, and onAdClosed or destroy returns it to idle. Load results go
 * to the load listener, which MediationAdUnit sets to itself before each load. Show events go to
 * showCallback, which must be set before show. If an adapter throws in requestAd, the agent
 * reports a failed load; if it throws in showAd, it reports a failed show.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.util.Log
import android.view.View
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.AdContentCallback
import com.cleversolutions.internal.services.AppServices

/**
 * The ad of one network. An adapter extends it: it requests its ad in [requestAd] and reports
 * what happens through the on-methods below.
 */
abstract class MediationAgent : MediationUnit, AdStatusHandler {
    final override var network: String = ""
        internal set
    final override var adType: AdType = AdType.Banner
        internal set
    var size: AdSize? = null
        internal set
    /**
     * Set only inside this class; it stays STATUS_READY while the ad shows and changes only in
     * onAdClosed or destroy.
     */
    final override var status: Int = STATUS_IDLE
        private set
    override val networkInfo: String
        get() = network

    internal var loadListener: AdContentCallback? = null
        private set
    internal var showCallback: AdCallback? = null

    fun setLoadListener(listener: AdContentCallback?) {
        loadListener = listener
    }

    fun log(message: String) {
        if (AppServices.isLogEnabled()) {
            Log.v("CAS", "$network [$adType] $message")
        }
    }

    fun isAdReady(): Boolean = status == STATUS_READY

    internal fun load() {
        status = STATUS_LOADING
        try {
            requestAd()
        } catch (e: Throwable) {
            // A throwing adapter is treated as a failed load, so its unit moves on to the next
            // agent.
            onAdFailedToLoad(e.toString())
        }
    }

    internal fun show(activity: Activity) {
        try {
            showAd(activity)
        } catch (e: Throwable) {
            showCallback?.onShowFailed(e.toString())
        }
    }

    fun destroy() {
        status = STATUS_IDLE
        // The listeners are dropped before disposeAd, so a late adapter event reaches no unit.
        loadListener = null
        showCallback = null
        disposeAd()
    }

    /** Asks the network for an ad; ends in [onAdLoaded] or [onAdFailedToLoad]. */
    protected abstract fun requestAd()

    /** The loaded banner's view. */
    open fun getView(): View? = null

    /** Shows the loaded full-screen ad; ends in [onAdClosed]. */
    protected open fun showAd(activity: Activity) {
        showCallback?.onShowFailed("Not supported")
    }

    protected open fun disposeAd() {}

    fun onAdLoaded() {
        status = STATUS_READY
        loadListener?.onLoaded(this)
    }

    fun onAdFailedToLoad(message: String) {
        log(message)
        status = STATUS_FAILED
        loadListener?.onFailedToLoad(this)
    }

    fun onAdShown() {
        showCallback?.onShown(this)
    }

    fun onAdClicked() {
        loadListener?.onClicked()
        showCallback?.onClicked()
    }

    fun onAdCompleted() {
        showCallback?.onComplete()
    }

    fun onAdClosed() {
        // The callback is cleared before onClosed runs, so a showCallback set again from inside
        // onClosed is kept.
        val callback = showCallback
        showCallback = null
        status = STATUS_IDLE
        callback?.onClosed()
    }

    companion object {
        const val STATUS_IDLE = 0
        const val STATUS_LOADING = 1
        const val STATUS_READY = 2
        const val STATUS_FAILED = 3
    }
}
