package com.cleversolutions.internal.impl

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager

/**
 * What an app sets before it starts a mediation manager with [initialize].
 */
class ManagerBuilderImpl {
    private var managerId = ""
    private var enabledAdTypes = 0
    private var testAdMode = false
    private var initListener: InitializationListener? = null
    private val remoteParams = HashMap<String, String>()
    private val remoteExtras = HashMap<String, String>()
    private var context: Context? = null

    init {
        withAdTypes(*AdType.values())
    }

    fun withManagerId(managerId: String) = apply { this.managerId = managerId }

    fun withAdTypes(vararg types: AdType) = apply {
        enabledAdTypes = types.fold(0) { flags, type -> flags or type.toFlag() }
    }

    fun withTestAdMode(enabled: Boolean) = apply { testAdMode = enabled }

    fun withInitListener(listener: InitializationListener?) = apply { initListener = listener }

    /** A value sent with the request for the remote settings. */
    fun withRemoteParam(key: String, value: String) = apply { remoteParams[key] = value }

    /** An extra value sent with the request for the remote settings. */
    fun withRemoteExtra(key: String, value: String) = apply { remoteExtras[key] = value }

    fun getManagerId(): String = managerId

    fun getEnabledAdTypes(): Int = enabledAdTypes

    fun getTestAdMode(): Boolean = testAdMode

    fun getInitListener(): InitializationListener? = initListener

    fun getRemoteParams(): Map<String, String> = remoteParams

    fun getRemoteExtras(): Map<String, String> = remoteExtras

    fun getContext(): Context = context ?: throw IllegalStateException("The manager is not started")

    /**
     * Starts the manager; it becomes CAS.manager.
     */
    fun initialize(context: Context): MediationManager {
        this.context = context
        return MediationManagerImpl(this)
    }
}
