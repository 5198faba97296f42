package com.cleversolutions.internal.content

object FullscreenState {
    @Volatile
    internal var visible = false

    /**
     * True from the moment an interstitial or rewarded ad shows until it closes.
     */
    @JvmStatic
    fun isAdVisible(): Boolean = visible
}
