package com.cleversolutions.internal.services

import com.cleversolutions.internal.RemoteSettings

/**
 * The settings behind CAS.settings.
 */
object SettingsRegistry {
    /** 5 loads only when the app asks; the other modes load again by themselves. */
    @Volatile
    var loadingMode = 2

    /** Seconds a banner shows before the next one replaces it. */
    @Volatile
    var bannerRefreshInterval = 30

    @JvmStatic
    fun applySettings(remoteSettings: RemoteSettings) {
        loadingMode = remoteSettings.loadingMode
        bannerRefreshInterval = remoteSettings.refreshInterval
    }
}
