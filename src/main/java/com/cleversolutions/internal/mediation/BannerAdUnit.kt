package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.RemoteSettings
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.impl.BannerView
import com.cleversolutions.internal.lastpagead.LastPageAd

/**
 * The banners of one size. Each loaded agent goes to one waiting view, and a new agent of its
 * network takes its place in the waterfall.
 */
class BannerAdUnit(
    type: AdType,
    settings: RemoteSettings,
    weights: FloatArray,
    size: AdSize?
) : MediationAdUnit(type, settings, weights, size) {
    private val waiting = LinkedHashSet<BannerView>()

    /**
     * Ends in the view's onBannerReady, or in onBannerEmpty when banners are disabled or nothing
     * fills.
     */
    fun load(bannerView: BannerView, currentContent: AdContent?) {
        if (manager?.isEnabled(AdType.Banner) == false) {
            bannerView.onBannerEmpty(AdError(1002))
            return
        }
        waiting.add(bannerView)
        load()
    }

    override fun onAgentReady(agent: MediationAgent) {
        super.onAgentReady(agent)
        val view = waiting.firstOrNull() ?: return
        waiting.remove(view)
        val index = agents.indexOf(agent)
        agents[index] = createAgent(agent.network) ?: return
        view.onBannerReady(AdContent(agent, this))
        if (waiting.isNotEmpty()) load()
    }

    override fun onNoFill() {
        super.onNoFill()
        val content = manager?.lastPageAdContent
        for (view in waiting) {
            if (content != null) {
                val agent = LastPageAd(content).bind(LAST_PAGE_AD)
                agent.load()
                view.onBannerReady(AdContent(agent, this))
            } else {
                view.onBannerEmpty(AdError(1001))
            }
        }
        waiting.clear()
    }

    override fun inheritFrom(old: MediationAdUnit) {
        if (old is BannerAdUnit) waiting.addAll(old.waiting)
        super.inheritFrom(old)
        if (waiting.isNotEmpty()) load()
    }
}
