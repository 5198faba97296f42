/*
 * Process-wide state shared by managers and lifecycle tracking: the current CAS.manager, one
 * ContextService fed by each builder's context, the test-ad and debug flags, the return-to-app
 * holder and a queue of deferred initialization tasks. Until applyBuilder has attached a context,
 * getMetaValue returns null and isPaused reports true. ContextService calls onResumed on every
 * activity resume, and onResumed hands the queued tasks to CASHandler.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.pm.PackageManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.impl.MediationManagerImpl

object AppServices {
    private val contextService = ContextService()
    private val deferred = ArrayList<Runnable>()
    private var testAdMode: Boolean? = null
    @Volatile
    private var debugMode = false
    @Volatile
    private var returnAdsHolder: AdCallbackHolder? = null

    /**
     * The manager built last becomes CAS.manager.
     */
    @JvmStatic
    fun addManager(manager: MediationManagerImpl) {
        CAS.manager = manager
    }

    @JvmStatic
    fun applyBuilder(builder: ManagerBuilderImpl) {
        contextService.attach(builder.getContext())
    }

    @JvmStatic
    fun getContextService(): ContextService = contextService

    @JvmStatic
    fun isTestAdMode(context: Context, mode: Boolean): Boolean {
        testAdMode = mode
        return mode
    }

    /**
     * Null until a manager has started its initialization.
     */
    @JvmStatic
    fun isTestAdModeActive(): Boolean? = testAdMode

    /**
     * A string from the application's manifest meta-data.
     */
    @JvmStatic
    fun getMetaValue(name: String): String? {
        val context = contextService.getContextOrNull() ?: return null
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(name)
    }

    @JvmStatic
    fun isDebugMode(): Boolean = debugMode

    @JvmStatic
    fun isLogEnabled(): Boolean = isDebugMode()

    @JvmStatic
    fun isPaused(): Boolean = contextService.isPaused()

    @JvmStatic
    fun onSettingsApplied(manager: MediationManagerImpl) {
        // debugMode, and isLogEnabled with it, follows the last manager whose settings were
        // applied.
        debugMode = manager.remoteSettings.debugMode
    }

    /**
     * While no activity is in the foreground, keeps the task until one resumes and returns true.
     */
    @JvmStatic
    fun deferInitialization(task: Runnable): Boolean {
        // The pause check and the add hold the same lock as the drain in onResumed, so the two
        // cannot interleave.
        synchronized(deferred) {
            if (!isPaused()) return false
            deferred.add(task)
            return true
        }
    }

    internal fun onResumed() {
        synchronized(deferred) {
            // The tasks are posted in queue order instead of being run inside the lifecycle
            // callback, and then the queue is emptied.
            deferred.forEach { CASHandler.post(it) }
            deferred.clear()
        }
    }

    @JvmStatic
    fun setReturnAdsHolder(holder: AdCallbackHolder?) {
        returnAdsHolder = holder
    }

    @JvmStatic
    fun getReturnAdsHolder(): AdCallbackHolder? = returnAdsHolder
}
