/*
 * load runs the waterfall on demand. It stops when the manager is missing, uninitialized or
 * already loading, and it reports failure when the type is disabled. If an agent is already ready,
 * it serves that agent at once. Otherwise it loads the agents one by one, moving on after each
 * failure through the unit's own AdContentCallback, until one loads or the list ends in onNoFill.
 * Load results go to the manager's onAdLoadEvent listeners, and agent status changes go to the
 * handler and the onStatusChanged listeners. show runs the chosen agent on the main thread through
 * ShowCallback, which tracks FullscreenState. Subclasses hook onAgentReady and onNoFill.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.RemoteSettings
import com.cleversolutions.internal.content.FullscreenState
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.lastpagead.LastPageAd

/**
 * The ads of one type: the primary waterfall holds an agent for each network of the settings
 * whose weight is above 0, highest weight first; the secondary one holds the Last Page Ad while
 * the manager has content for it.
 */
open class MediationAdUnit(
    val type: AdType,
    settings: RemoteSettings,
    weights: FloatArray,
    size: AdSize?
) : AdContentCallback {
    var size: AdSize? = size
        private set
    /**
     * Null until attachManager. While it is null, load does nothing, isReady is false and show
     * fails with "Manager is disabled".
     */
    protected var manager: MediationManagerImpl? = null
        private set
    private var handler: MediationInternalEvents.Handler? = null
    /**
     * Example: weights [0.5, 0, 2] over three networks keep indices 0 and 2 and sort them to 2,
     * then 0. Ties keep network order, weights past the networks array are ignored, and a network
     * without an adapter class is dropped.
     */
    protected val agents: MutableList<MediationAgent> = weights.indices
        .filter { weights[it] > 0f && it < settings.networks.size }
        .sortedByDescending { weights[it] }
        .mapNotNullTo(ArrayList()) { createAgent(settings.networks[it]) }
    private var lastPageAd: LastPageAd? = null
    /**
     * True while a waterfall pass runs, which blocks a second pass. It is cleared when an agent
     * loads or the list runs out.
     */
    private var loading = false
    /**
     * Set by prepareLoad and never cleared here. It makes the replacing unit start loading in
     * inheritFrom.
     */
    private var loadRequested = false

    fun attachManager(manager: MediationManagerImpl) {
        this.manager = manager
    }

    fun setHandler(handler: MediationInternalEvents.Handler?) {
        this.handler = handler
    }

    fun getPrimaryWaterfall(): Waterfall = Waterfall(agents.toList())

    fun getSecondaryWaterfall(): Waterfall = Waterfall(listOfNotNull(getLastPageAd()))

    /**
     * [lastPageAllowed]: whether the Last Page Ad may stand in for the networks.
     */
    fun isReady(lastPageAllowed: Boolean): Boolean {
        // A disabled type is never ready, even with a loaded agent.
        return manager?.isEnabled(type) == true && readyAgent(lastPageAllowed) != null
    }

    private fun readyAgent(lastPageAllowed: Boolean): MediationAgent? =
        agents.firstOrNull { it.isAdReady() } ?: if (lastPageAllowed) getLastPageAd() else null

    /**
     * The app asked for an ad: a unit made before initialization hands the request on in
     * [inheritFrom].
     */
    fun prepareLoad() {
        loadRequested = true
    }

    /**
     * Tries the agents in order until one fills.
     */
    fun load() {
        val manager = manager ?: return
        // A load before initialization is not queued; only loadRequested, passed on in
        // inheritFrom, brings it back.
        if (!manager.initialized) return
        if (!manager.isEnabled(type)) {
            onLoadEvent(false, "Manager is disabled")
            return
        }
        if (loading) return
        // Passing false keeps the Last Page Ad out, so only a network agent can skip the
        // waterfall.
        val ready = readyAgent(false)
        if (ready != null) {
            onAgentReady(ready)
            return
        }
        loading = true
        // Each pass starts at the highest weight, since no agent is ready at this point.
        loadAgent(0)
    }

    private fun loadAgent(index: Int) {
        val agent = agents.getOrNull(index)
        if (agent == null) {
            loading = false
            onNoFill()
            return
        }
        // The unit listens to each agent it loads, so the result comes back to onLoaded or
        // onFailedToLoad.
        agent.setLoadListener(this)
        agent.load()
    }

    /**
     * The report is handled on the SDK thread, at once if it is already there.
     */
    override fun onLoaded(agent: MediationAgent) = CASHandler.selft {
        onStatus(agent)
        loading = false
        onAgentReady(agent)
    }

    override fun onFailedToLoad(agent: MediationAgent) = CASHandler.selft {
        onStatus(agent)
        // Example: with three agents, a failure at index 2 tries index 3, which ends in onNoFill.
        // An agent missing from the list gives -1, so the next try is index 0.
        loadAgent(agents.indexOf(agent) + 1)
    }

    override fun onClicked() {}

    protected open fun onAgentReady(agent: MediationAgent) {
        onLoadEvent(true, null)
    }

    protected open fun onNoFill() {
        onLoadEvent(false, "No Fill")
    }

    fun show(activity: Activity?, callback: AdCallback?, lastPageAllowed: Boolean) {
        val enabled = manager?.isEnabled(type) == true
        val agent = if (enabled) readyAgent(lastPageAllowed) else null
        if (activity == null || agent == null) {
            val message = if (enabled) "Ad not ready" else "Manager is disabled"
            // Failure is reported on the main thread, like the show itself, so callbacks arrive on
            // one thread either way.
            CASHandler.main { callback?.onShowFailed(message) }
            return
        }
        // Set before the show is posted, so every event of the show passes through the wrapper.
        agent.showCallback = ShowCallback(callback)
        CASHandler.main { agent.show(activity) }
    }

    open fun inheritFrom(old: MediationAdUnit) {
        handler = old.handler
        if (old.loadRequested) {
            loadRequested = true
            load()
        }
    }

    fun onEnabled() {
        if (CAS.settings.loadingMode != 5) load()
    }

    fun changeSize(newSize: AdSize) {
        size = newSize
        // Existing agents take the new size too; agents made later get it through bind.
        agents.forEach { it.size = newSize }
    }

    protected fun createAgent(network: String): MediationAgent? = try {
        // A missing class, a missing no-arg constructor or a class that is not a MediationAgent is
        // logged and gives null.
        val adapter = Class.forName(ADAPTERS_PACKAGE + network + "Adapter")
        (adapter.getDeclaredConstructor().newInstance() as MediationAgent).bind(network)
    } catch (e: Exception) {
        Log.w("CAS", "No adapter for network $network: $e")
        null
    }

    /**
     * It sets what the agent reports about itself, so it must run before the agent loads.
     */
    protected fun <T : MediationAgent> T.bind(network: String): T = apply {
        this.network = network
        adType = type
        size = this@MediationAdUnit.size
    }

    private fun getLastPageAd(): LastPageAd? {
        val content = manager?.lastPageAdContent ?: return null
        // The agent is reused while the content is equal by value; new content makes a new agent.
        return lastPageAd?.takeIf { it.content == content }
            ?: LastPageAd(content).bind(LAST_PAGE_AD).also { lastPageAd = it }
    }

    private fun onStatus(agent: MediationAgent) {
        handler?.onStatusChanged(agent)
        // The handler is told first, then each onStatusChanged listener in the order it was added.
        var node = manager?.onStatusChanged?.root
        while (node != null) {
            node.value.onAdStatusChanged(agent)
            node = node.next
        }
    }

    private fun onLoadEvent(loaded: Boolean, error: String?) {
        var node = manager?.onAdLoadEvent?.root
        while (node != null) {
            if (loaded) node.value.onAdLoaded(type) else node.value.onAdFailedToLoad(type, error)
            node = node.next
        }
    }

    /**
     * Passes the agent's show events to the app's callback and tracks the full-screen state.
     */
    private inner class ShowCallback(private val callback: AdCallback?) : AdCallback {
        override fun onShown(ad: AdStatusHandler) {
            // Marks a full-screen ad as visible, which pauses banner refresh through
            // AdContent.isRefreshPaused.
            FullscreenState.visible = true
            callback?.onShown(ad)
        }

        override fun onShowFailed(message: String) {
            // A failed show also clears the flag that onShown may have set.
            FullscreenState.visible = false
            callback?.onShowFailed(message)
        }

        override fun onClicked() {
            callback?.onClicked()
        }

        override fun onComplete() {
            callback?.onComplete()
        }

        override fun onClosed() {
            FullscreenState.visible = false
            callback?.onClosed()
            // After a close, the next ad loads on the SDK thread, except with loadingMode 5.
            if (CAS.settings.loadingMode != 5) CASHandler.post { load() }
        }
    }

    companion object {
        /** An agent of network N is made from the class of this package named N + "Adapter". */
        const val ADAPTERS_PACKAGE = "com.cleversolutions.adapters."
        /**
         * The fallback agent's network name. It has no adapter class, so its agent is made
         * directly rather than through createAgent.
         */
        const val LAST_PAGE_AD = "LastPageAd"
    }
}
