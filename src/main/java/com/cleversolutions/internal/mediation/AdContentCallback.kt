package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * The load listener of an agent.
 */
interface AdContentCallback {
    fun onClicked()
    fun onLoaded(agent: MediationAgent)
    fun onFailedToLoad(agent: MediationAgent)
}
