package com.cleversolutions.ads.android

import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.services.SettingsRegistry

object CAS {
    /**
     * The settings that every manager shares; the loaded remote settings are applied here.
     */
    @JvmStatic
    val settings: SettingsRegistry = SettingsRegistry

    /**
     * The manager built last, used by banner views that were given none.
     */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun getSDKVersion(): String = "1.0.0"

    @JvmStatic
    fun buildManager(): ManagerBuilderImpl = ManagerBuilderImpl()
}
