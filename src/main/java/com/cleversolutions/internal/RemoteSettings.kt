package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.PreferenceStore
import com.google.gson.Gson

/**
 * The settings of one manager id as the remote settings server gives them. Weights are per
 * network, in the order of [networks].
 */
class RemoteSettings {
    @Transient
    var valid = false
    var networks: Array<String> = emptyArray()
    var networkSettings: Array<String> = emptyArray()
    var networkExtras: Map<String, String> = emptyMap()
    var bannerWeights = FloatArray(0)
    var interstitialWeights = FloatArray(0)
    var rewardedWeights = FloatArray(0)
    var refreshInterval = 30
    var interstitialInterval = 0
    var loadingMode = 2
    var adFreeInterval = 0
    var trackingMode = 0
    var returnAdsMode = 0
    var consentMode = 0
    var analyticsMode = 0
    var debugMode = false

    companion object {
        /**
         * The copy that [RemoteSettingsLoader] saved for this manager id, or invalid settings.
         */
        @JvmStatic
        fun loadCached(context: Context, manager: MediationManagerImpl): RemoteSettings {
            val json = PreferenceStore.getSettings(PreferenceStore.getPreferences(context), manager.managerID)
                ?: return RemoteSettings()
            return parse(json) ?: RemoteSettings()
        }

        internal fun parse(json: String): RemoteSettings? = try {
            Gson().fromJson(json, RemoteSettings::class.java)?.also { it.valid = true }
        } catch (e: RuntimeException) {
            null
        }
    }
}
