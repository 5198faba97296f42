package com.cleversolutions.internal.content

import android.view.ViewGroup
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.BannerView
import com.cleversolutions.internal.mediation.AdContentCallback
import com.cleversolutions.internal.mediation.MediationAdUnit

/**
 * One loaded banner agent as a banner view holds it.
 */
class AdContent(val agent: MediationAgent, private val unit: MediationAdUnit) {
    var contentCallback: AdContentCallback?
        get() = agent.loadListener
        set(value) = agent.setLoadListener(value)

    /** Hears the impressions. */
    var adCallback: AdPaidCallback? = null

    val isPresentable: Boolean
        get() = agent.isAdReady()

    /**
     * Puts the agent's view into the container; false when the agent has no view.
     */
    fun isReadyFor(view: BannerView): Boolean {
        val adView = agent.getView() ?: return false
        if (adView.parent !== view) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            view.removeAllViews()
            val size = view.getSize()
            view.addView(adView, ViewGroup.LayoutParams(size.widthPixels(view.context), size.heightPixels(view.context)))
        }
        return true
    }

    fun detachContainer(view: BannerView) {
        val adView = agent.getView() ?: return
        if (adView.parent === view) view.removeView(adView)
    }

    /** The countdown waits while a full-screen ad covers the banner. */
    fun isRefreshPaused(): Boolean = FullscreenState.isAdVisible()

    /** Loads the unit's next ad, so that the next request of this size is served at once. */
    fun prepareRefresh() {
        CASHandler.post { unit.load() }
    }

    fun markShown() {
        adCallback?.onAdRevenuePaid(agent)
    }

    fun destroy() {
        adCallback = null
        agent.destroy()
    }
}
