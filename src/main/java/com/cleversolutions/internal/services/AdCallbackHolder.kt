/*
 * Shows the held manager's interstitial with the held callback each time the app returns to the
 * foreground, unless skipNext was called, which swallows only the next return.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.MediationManager
import java.lang.ref.WeakReference

/**
 * The return-to-app ads of one manager and the callback they are shown with.
 */
class AdCallbackHolder(manager: MediationManager, private val callback: AdCallback) {
    /**
     * Weak, so once the manager is collected a return does nothing.
     */
    private val manager = WeakReference(manager)
    private var skip = false

    fun getManager(): MediationManager? = manager.get()

    fun skipNext() {
        skip = true
    }

    internal fun onAppReturned(activity: Activity) {
        if (skip) {
            skip = false
        } else {
            getManager()?.showInterstitial(activity, callback)
        }
    }
}
